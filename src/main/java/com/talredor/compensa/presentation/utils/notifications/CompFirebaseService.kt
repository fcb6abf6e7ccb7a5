/*
 * Receives Firebase push tokens and messages. A new token goes to CompNotificationManager's shared
 * field and to the same preferences file and key that it reads, so a later start finds it without
 * asking Firebase. Each message with a data payload or a titled notification is passed to notify.
 * If the app is active, notify opens NotificationActivity at once; otherwise it posts a system
 * notification that opens that screen when tapped.
 */
package com.talredor.compensa.presentation.utils.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.talredor.compensa.R
import com.talredor.compensa.presentation.base.BaseActivity
import com.talredor.compensa.presentation.base.constants.GlobalConstants
import com.talredor.compensa.presentation.base.constants.IconManager
import com.talredor.compensa.presentation.screens.main.model.AppState
import com.talredor.compensa.presentation.screens.notifications.NotificationActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class CompFirebaseService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        CompNotificationManager.token = token

        // apply writes in the background, and the shared field is already updated before the write
        // finishes.
        getSharedPreferences("com.talredor.compensa", Context.MODE_PRIVATE)
            .edit()
            .putString(GlobalConstants.SHARED_TOKEN, token)
            .apply()
    }


    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // A missing title or message key becomes an empty string. A message carrying both data and
        // a titled notification calls notify twice.
        if (remoteMessage.data.isNotEmpty()) {
            val title = remoteMessage.data[GlobalConstants.FIREBASE_TITLE] ?: ""
            val message = remoteMessage.data[GlobalConstants.FIREBASE_MESSAGE] ?: ""
            notify(title, message)
        }

        if (remoteMessage.notification?.title?.isNotEmpty() == true) {
            // Inside run, title and body belong to the notification, and a null body becomes an
            // empty string.
            remoteMessage.notification?.run { notify(title.orEmpty(), body.orEmpty()) }
        }
    }

    private fun notify(title: String, message: String) {
        // The same intent and extras serve both paths: it is started directly or wrapped in a
        // pending intent.
        val intent = Intent(this, NotificationActivity::class.java)
        // A service has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra(GlobalConstants.FIREBASE_TYPE, 1)
        intent.putExtra(GlobalConstants.FIREBASE_TITLE, title)
        intent.putExtra(GlobalConstants.FIREBASE_MESSAGE, message)

        // When the app is active, no system notification is posted.
        if (BaseActivity.appStatus == AppState.ACTIVE) {
            startActivity(intent)
            return
        }

        // FLAG_ONE_SHOT lets this pending intent be used only once; FLAG_UPDATE_CURRENT gives a
        // pending intent not yet used this message's extras.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // On Oreo and later the channel's sound is used instead of this one.
        val defaultSoundUri =
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // setAutoCancel removes the notification once it is tapped.
        val notificationBuilder = NotificationCompat.Builder(this, GlobalConstants.CHANNEL_ID)
            .setSmallIcon(IconManager.getSmallIconResource())
            .setLargeIcon(
                BitmapFactory.decodeResource(
                    resources,
                    IconManager.getMainIconResource()
                )
            )
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the builder's. Creating a channel that already exists
            // leaves its settings unchanged.
            val channel = NotificationChannel(
                GlobalConstants.CHANNEL_ID,
                resources.getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }
        // Every notification uses id 0, so a new one replaces the previous one instead of
        // stacking.
        notificationManager.notify(0, notificationBuilder.build())
    }
}
