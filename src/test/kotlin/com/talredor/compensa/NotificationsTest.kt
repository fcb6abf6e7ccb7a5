/*
 * Checks how the main screen and the Firebase messaging service get, store and send the push
 * token. It also checks how incoming messages become either a dialog or a posted notification. The
 * token lives both in the static CompNotificationManager.token and in a shared preferences file,
 * and the main screen sends it to the portal inside the encrypted dataapp parameter. Messages are
 * routed on the static BaseActivity.appStatus, which the tests set directly. Both routes lead to
 * NotificationActivity, whose dialog then closes or brings the main screen forward depending on
 * the same state.
 */
package com.talredor.compensa

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.talredor.compensa.domain.security.CryptManager
import com.talredor.compensa.presentation.base.BaseActivity
import com.talredor.compensa.presentation.screens.main.CompWebActivity
import com.talredor.compensa.presentation.screens.main.model.AppState
import com.talredor.compensa.presentation.screens.notifications.NotificationActivity
import com.talredor.compensa.presentation.utils.notifications.CompFirebaseService
import com.talredor.compensa.presentation.utils.notifications.CompNotificationManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.StandAloneContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The push token, incoming messages and the notification dialog. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val tokenPrefs get() = app.getSharedPreferences("com.talredor.compensa", Context.MODE_PRIVATE)
    /**
     * Each read builds and creates a new service, so a test keeps one instance in a local when it
     * inspects what that instance started.
     */
    private val service get() = Robolectric.buildService(CompFirebaseService::class.java).create().get()
    private val notificationManager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val notifications get() = shadowOf(notificationManager)

    @Before
    fun noTokenYet() {
        // The token is static and outlives every activity, so each test begins with it empty.
        CompNotificationManager.token = ""
    }

    @After
    fun stopKoin() = StandAloneContext.stopKoin()

    /**
     * Creation alone is enough for the token handling checked below.
     */
    private fun startMainScreen() = Robolectric.buildActivity(CompWebActivity::class.java).create().get()

    /**
     * Both message routes must produce this same intent: NotificationActivity with type 1, the
     * title and the message.
     */
    private fun assertDialogIntent(intent: Intent, title: String, message: String) {
        assertEquals(NotificationActivity::class.java.name, intent.component!!.className)
        assertEquals(1, intent.getIntExtra("tipo", 0))
        assertEquals(title, intent.getStringExtra("titulo"))
        assertEquals(message, intent.getStringExtra("mensaje"))
    }

    @Test
    fun tokenIsFetchedOnceThenStoredAndSentToThePortal() {
        installPlayServices()
        startMainScreen()
        val fetched = CompNotificationManager.token
        // With Play services present, a token is fetched and written to preferences under this
        // key.
        assertTrue(fetched.isNotEmpty())
        assertEquals(fetched, tokenPrefs.getString("token_notificaciones_push", ""))
        // Stopped here as well as after the test, because a second activity starts within the same
        // test.
        StandAloneContext.stopKoin()

        // With the static cleared but a token already stored, the activity takes the stored one.
        CompNotificationManager.token = ""
        tokenPrefs.edit().putString("token_notificaciones_push", "stored-token").commit()
        val activity = startMainScreen()
        assertEquals("stored-token", CompNotificationManager.token)
        val url = Uri.parse(shadowOf(activity.findViewById<android.webkit.WebView>(R.id.main_web_view)).lastLoadedUrl)
        // The token travels between &AppTk= and the next & of the decrypted payload.
        assertTrue(CryptManager(activity).decrypt(url.getQueryParameter("dataapp")!!).contains("&AppTk=stored-token&"))

        // A new token from Firebase replaces both the static copy and the stored copy.
        service.onNewToken("new-token")
        assertEquals("new-token", CompNotificationManager.token)
        assertEquals("new-token", tokenPrefs.getString("token_notificaciones_push", ""))
    }

    @Test
    fun withoutPlayServicesThereIsNoToken() {
        startMainScreen()
        // Without the Play services package, the screen shows a toast and an error dialog, and
        // leaves the token empty and unstored.
        assertEquals(app.getString(R.string.google_play_services_not_found), ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertEquals("", CompNotificationManager.token)
        assertEquals("", tokenPrefs.getString("token_notificaciones_push", ""))
    }

    @Test
    fun messagesOpenTheDialogWhileActiveElseNotify() {
        val firebase = service
        // While ACTIVE, a data message starts the dialog activity directly and posts no
        // notification.
        BaseActivity.appStatus = AppState.ACTIVE
        firebase.onMessageReceived(RemoteMessage(mapOf("titulo" to "Nómina", "mensaje" to "Ya disponible")))
        assertDialogIntent(shadowOf(firebase).nextStartedActivity, "Nómina", "Ya disponible")
        assertTrue(notifications.allNotifications.isEmpty())

        // In BACKGROUND, a notification payload is posted on the default channel. Its pending
        // intent holds the same dialog intent, built from the notification's title and body.
        BaseActivity.appStatus = AppState.BACKGROUND
        firebase.onMessageReceived(RemoteMessage(emptyMap(), RemoteMessage.Notification("Aviso", "Revise su correo")))
        assertNull(shadowOf(firebase).nextStartedActivity)
        val posted = notifications.allNotifications.single()
        assertEquals("fcm_default_channel", posted.channelId)
        assertDialogIntent(shadowOf(posted.contentIntent).savedIntent, "Aviso", "Revise su correo")
        // A second message replaces the posted one, so there is still a single notification, now
        // with the new text.
        firebase.onMessageReceived(RemoteMessage(mapOf("titulo" to "Nómina", "mensaje" to "Ya disponible")))
        val next = notifications.allNotifications.single()
        assertDialogIntent(shadowOf(next.contentIntent).savedIntent, "Nómina", "Ya disponible")

        notificationManager.cancelAll()
        // A message with an empty title posts nothing.
        firebase.onMessageReceived(RemoteMessage(emptyMap(), RemoteMessage.Notification("", "Sin título")))
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun notificationDialogClosesOrBringsTheMainScreen() {
        val intent = Intent(app, NotificationActivity::class.java)
            .putExtra("tipo", 1).putExtra("titulo", "Nómina").putExtra("mensaje", "Ya disponible")
        // The flags expected on the intent that brings back the main screen, keyed by app state.
        // For ACTIVE the value is null, because no activity is started and the dialog only closes.
        val expected = mapOf(
            AppState.ACTIVE to null,
            AppState.BACKGROUND to Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
            AppState.INACTIVE to (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        )
        for ((state, flags) in expected) {
            BaseActivity.appStatus = state
            val activity = Robolectric.buildActivity(NotificationActivity::class.java, intent).setup().get()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("Nómina", shadowOf(dialog).title)
            assertEquals("Ya disponible", shadowOf(dialog).message)

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(activity.isFinishing)
            val started = shadowOf(activity).nextStartedActivity
            // Flags are compared exactly, so any extra flag on the intent fails the test.
            assertEquals(flags, started?.flags)
            if (started != null) assertEquals(CompWebActivity::class.java.name, started.component!!.className)
        }

        val shown = ShadowDialog.getShownDialogs().size
        // Started without extras, the dialog activity finishes at once and shows no new dialog.
        val empty = Robolectric.buildActivity(NotificationActivity::class.java).setup().get()
        assertTrue(empty.isFinishing)
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }
}
