/*
 * Wraps ActivityCompat to check whether one permission is granted and to ask the user for several
 * at once from an activity.
 */
package com.talredor.compensa.presentation.utils.hardware

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat

class PermissionManager(private val context: Context) {

    fun havePermission(permission: String): Boolean {
        return (ActivityCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED)
    }

    fun requestPermission(activity: Activity, permissions: Array<String>) {
        // Every request uses code 1, so results cannot be told apart by their code.
        ActivityCompat.requestPermissions(activity, permissions, 1)
    }

}
