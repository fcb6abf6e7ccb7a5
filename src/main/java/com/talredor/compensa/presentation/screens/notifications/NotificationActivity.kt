/*
 * Shows a one-button dialog for a notification. When the user accepts, it either closes itself or
 * brings CompWebActivity forward, depending on BaseActivity.appStatus. The dialog type, title and
 * message come from intent extras keyed by string resources. parseExtras must run before the type
 * check in onCreate, and a type of zero or less finishes the activity without a dialog.
 */
package com.talredor.compensa.presentation.screens.notifications

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.talredor.compensa.R
import com.talredor.compensa.presentation.base.BaseActivity
import com.talredor.compensa.presentation.screens.main.CompWebActivity
import com.talredor.compensa.presentation.screens.main.model.AppState
import com.talredor.compensa.presentation.ui.dialog.DialogManager

class NotificationActivity : Activity() {
    private lateinit var dialogManager: DialogManager

    //Dialog extras
    private var type : Int = 0
    private var title : String = ""
    private var message : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        dialogManager = DialogManager(this)

        parseExtras()

        // Bundle.getInt yields 0 for a missing key, so an intent without the type extra ends here
        // with no dialog.
        if (type > 0)
            showDialog()
        else
            finish()
    }

    private fun parseExtras(){
        try {
            type = intent.extras!!.getInt(resources.getString(R.string.notification_dialog_type))
            title = intent.extras!!.getString(resources.getString(R.string.notification_dialog_title)) ?: ""
            message = intent.extras!!.getString(resources.getString(R.string.notification_dialog_message)) ?: ""
        } catch (e: Exception){
            finish()
        }
    }

    private fun showDialog(){
        dialogManager.showDialog(title, message, R.string.notification_dialog_accept_button, {
            when(BaseActivity.appStatus) {
                //If the app is active, finish this activity as the WebActivity is already running.
                AppState.ACTIVE -> finish()
                else -> {
                    val intent = Intent(this, CompWebActivity::class.java)
                    // From the background, the running CompWebActivity is moved to the front; in
                    // any other non-active state a new task is started for it.
                    intent.flags =
                            if (AppState.BACKGROUND == BaseActivity.appStatus)
                                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                            else
                                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    intent.action = Intent.ACTION_MAIN
                    intent.addCategory(Intent.CATEGORY_LAUNCHER)
                    startActivity(intent)
                    finish()
                }
            }
        })
    }
}
