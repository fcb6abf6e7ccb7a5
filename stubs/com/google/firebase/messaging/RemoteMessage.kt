// Stand-in for Firebase Cloud Messaging's message: the push server can't be had here. A message
// carries a data payload, a notification payload with title and body, or both.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>, val notification: Notification? = null) {
    class Notification(val title: String?, val body: String?)
}
