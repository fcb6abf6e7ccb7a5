/*
 * Makes sure a push token is known before notifications are used. A token already in memory ends
 * the check. Otherwise Play Services must be available, and then the token comes from preferences
 * or is fetched from Firebase in the background. The token is shared with CompFirebaseService
 * through the companion field and the preferences entry.
 */
package com.talredor.compensa.presentation.utils.notifications

import android.app.Activity
import android.content.Context
import com.talredor.compensa.R
import com.talredor.compensa.presentation.base.constants.GlobalConstants
import com.talredor.compensa.presentation.ui.dialog.DialogManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.iid.FirebaseInstanceId

class CompNotificationManager(private val dialogManager: DialogManager) {

    companion object {
        /**
         * An empty string means no token is known yet.
         */
        var token: String = ""
    }

    fun initNotificationManager(activity: Activity): Boolean {
        if (token.isNotEmpty()) {
            return true
        }

        if (checkGooglePlayServices(activity)) {
            // This can return true while the token is still being fetched, so the token may be
            // empty right after the call.
            return getFirebaseToken(activity)
        }

        token = ""
        // This toast follows any failed check, so the user may also have seen the Play Services
        // dialog.
        dialogManager.showToast(R.string.google_play_services_not_found)
        return false
    }

    private fun getFirebaseToken(activity: Activity) : Boolean {
        val sharedPref = activity.getSharedPreferences("com.talredor.compensa", Context.MODE_PRIVATE)
        // This local token hides the companion field, which is why the field is written with the
        // class name.
        val token = sharedPref.getString(GlobalConstants.SHARED_TOKEN, "") ?: ""

        if (token.isEmpty()) {
            FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    // A failed fetch stores nothing and leaves the token empty, so the next call
                    // fetches again.
                    return@addOnCompleteListener
                }

                CompNotificationManager.token = task.result!!.token

                sharedPref.edit()
                    .putString(GlobalConstants.SHARED_TOKEN, CompNotificationManager.token)
                    .apply()
            }
        } else {
            CompNotificationManager.token = token
        }
        return true
    }

    private fun checkGooglePlayServices(activity: Activity): Boolean {
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(activity)

        if (result != ConnectionResult.SUCCESS) {
            // Only errors the user can fix get the Play Services dialog.
            if (googleAPI.isUserResolvableError(result)) {
                // Only errors the user can resolve get the dialog; any other non-SUCCESS result
                // just returns false.
                googleAPI.getErrorDialog(activity, result,
                    GlobalConstants.PLAY_SERVICES_RESOLUTION_REQUEST).show()
            }
            return false
        }
        return true
    }
}
