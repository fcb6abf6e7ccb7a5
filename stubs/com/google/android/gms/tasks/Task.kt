// Stand-in for Google Play services' Task, as the stand-in FirebaseInstanceId hands it out: the
// task is complete when it is made, so a listener runs as soon as it is added.
package com.google.android.gms.tasks

class Task<T>(val result: T?, val isSuccessful: Boolean) {
    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
