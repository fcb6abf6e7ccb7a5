/*
 * Drives the main screen under Robolectric and checks what it loads into its WebView and which
 * dialogs it shows. Each test first changes the shadowed environment: network state, build tags,
 * intent extras or WebView history. It then starts a new CompWebActivity and reads the outcome
 * back from the shadow WebView, the shown dialogs and the finishing flag. Play services are marked
 * as installed before every test, and the Koin context is stopped after each one. Dialog button
 * clicks idle the main looper, so the work they post has run before the assertions.
 */
package com.talredor.compensa

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.talredor.compensa.domain.security.CryptManager
import com.talredor.compensa.presentation.base.constants.GlobalConstants
import com.talredor.compensa.presentation.screens.main.CompWebActivity
import com.talredor.compensa.presentation.utils.notifications.CompNotificationManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo

/** Makes Play services count as installed, as on most devices, so that a token is fetched. */
fun installPlayServices() {
    // The shadow package manager only reports packages installed on it. Tests that skip this call
    // take the no-Play-services path instead, as withoutPlayServicesThereIsNoToken in
    // NotificationsTest does.
    shadowOf(RuntimeEnvironment.getApplication().packageManager)
        .installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
}

/** The main screen, built by Robolectric from the app's manifest. */
@RunWith(RobolectricTestRunner::class)
class CompWebActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A portal page that is neither the login page nor the time registration page, so it takes the
     * other branch in the resume test.
     */
    private val page = "https://www.payroll-portal.example/Home/Index"

    @Before
    fun withPlayServices() = installPlayServices()

    /**
     * Koin's standalone context is global to the test JVM. Stopping it here keeps one test's
     * container from carrying over into the next activity start.
     */
    @After
    fun stopKoin() = StandAloneContext.stopKoin()

    /**
     * setup() runs create, start, postCreate, resume and visible, so the controller comes back
     * resumed. Tests that only need onCreate build the activity themselves.
     */
    private fun start(intent: Intent? = null): ActivityController<CompWebActivity> =
        Robolectric.buildActivity(CompWebActivity::class.java, intent).setup()

    private fun webView(activity: Activity) = activity.findViewById<WebView>(R.id.main_web_view)!!

    private fun lastLoaded(activity: Activity) = shadowOf(webView(activity)).lastLoadedUrl

    /**
     * Takes the most recently shown dialog with that title. If none was shown, last throws
     * NoSuchElementException, and the test fails there.
     */
    private fun shownDialog(title: String) =
        ShadowDialog.getShownDialogs().last { shadowOf(it as AlertDialog).title == title } as AlertDialog

    /**
     * An AlertDialog button reaches its listener through a message on the main looper, so the
     * looper is idled before the caller asserts.
     */
    private fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Null network info makes NetworkManager.isOnline return false. A CONNECTED Wi-Fi info makes
     * it return true.
     */
    private fun setOnline(online: Boolean) = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        .setActiveNetworkInfo(if (online) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null)

    @Test
    fun startLoadsTheLoginPageWithEncryptedDeviceDataAndNoDialog() {
        // Only onCreate runs, so the URL checked is the one loaded during creation.
        val activity = Robolectric.buildActivity(CompWebActivity::class.java).create().get()

        val url = Uri.parse(lastLoaded(activity))
        assertTrue(url.toString().startsWith(GlobalConstants.PATH_LOGIN + "?app=1&logo=2&dataapp="))
        // The device part is brand and model joined, with spaces turned into underscores: brand
        // "x" and model "A 1" give "xA_1".
        val device = "${Build.BRAND}${Build.MODEL}".replace(" ", "_")
        // The payload is checked by decrypting it with CryptManager, so the test only holds
        // encrypt and decrypt to each other. The token is whatever the token handling left in
        // CompNotificationManager.token.
        assertEquals(
            "PP=1&PTk=2&AppTk=${CompNotificationManager.token}&PM=$device&AppV=2.3.8",
            CryptManager(activity).decrypt(url.getQueryParameter("dataapp")!!)
        )
        // An online, unrooted start with no extras shows no dialog at all.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
    }

    @Test
    fun offlineStartAsksToRetryUntilOnline() {
        setOnline(false)
        val activity = start().get()
        val alert = shownDialog(activity.getString(R.string.msg_no_internet_titulo))
        // While offline, the login URL must not be loaded.
        assertFalse(lastLoaded(activity).startsWith(GlobalConstants.PATH_LOGIN))

        setOnline(true)
        // Going online before pressing the positive button is what lets the retry load the login
        // page, so connectivity is checked again on the click.
        click(alert, AlertDialog.BUTTON_POSITIVE)
        assertTrue(lastLoaded(activity).startsWith(GlobalConstants.PATH_LOGIN + "?app=1&logo=2&dataapp="))
    }

    @Test
    fun offlineStartClosesOnCancel() {
        setOnline(false)
        val activity = start().get()

        click(shownDialog(activity.getString(R.string.msg_no_internet_titulo)), AlertDialog.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rootedDeviceHidesThePageAndCloses() {
        // A normal start first shows the WebView is visible by default, so the INVISIBLE asserted
        // later comes from the root check. That first activity is torn down before the build tags
        // change.
        val normal = start()
        assertEquals(View.VISIBLE, webView(normal.get()).visibility)
        normal.pause().stop().destroy()

        // Adding test-keys to the build tags is the only change that turns the next start into the
        // rooted case.
        ShadowBuild.setTags("release-keys,test-keys")
        val activity = start().get()
        assertEquals(View.INVISIBLE, webView(activity).visibility)
        click(shownDialog(activity.getString(R.string.root_dialog_title)), AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun crashNoticeShowsItsExtrasAndCloses() {
        // The extra keys are string resources, so they are read from the app. A crash flag of 1
        // selects the dialog built from the title and message extras.
        val intent = Intent(app, CompWebActivity::class.java)
            .putExtra(app.getString(R.string.notification_dialog_crash), 1)
            .putExtra(app.getString(R.string.notification_dialog_title), "Error")
            .putExtra(app.getString(R.string.notification_dialog_message), "La app se cerró")
        val activity = start(intent).get()

        val dialog = shownDialog("Error")
        assertEquals("La app se cerró", shadowOf(dialog).message)
        click(dialog, AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun resumeReloadsTimeRegistrationElseInjectsScript() {
        val controller = start()
        val web = shadowOf(webView(controller.get()))

        // When the current history entry is the time registration page, resuming reloads it.
        web.pushEntryToHistory("https://www.payroll-portal.example/RegistroHorario/Index")
        controller.pause().resume()
        assertEquals(1, web.reloadInvocations)

        // On any other page the reload count stays at 1. Instead, the resume script string from
        // resources is passed to loadUrl.
        web.pushEntryToHistory(page)
        controller.pause().resume()
        assertEquals(1, web.reloadInvocations)
        assertEquals(app.getString(R.string.navigation_js_injection_on_resume), web.lastLoadedUrl)
    }

    @Test
    fun menuOpensThePrivacyPolicy() {
        val activity = start().get()

        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings))
        assertEquals(GlobalConstants.PATH_PRIVACY_POLICY, lastLoaded(activity))
    }

    @Test
    fun backGoesBackInTheWebViewElseLeaves() {
        val activity = start().get()
        val web = shadowOf(webView(activity))
        // Two entries let the first press go back. The shadow's goBack drops the top entry, so the
        // second press has nothing left to go back to and the activity finishes.
        web.pushEntryToHistory(GlobalConstants.PATH_LOGIN)
        web.pushEntryToHistory(page)

        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun savedStateIsRestoredAndReloaded() {
        val controller = start()
        shadowOf(webView(controller.get())).pushEntryToHistory(page)
        val state = Bundle()
        // saveInstanceState lets the activity write its WebView state into the bundle before the
        // instance is destroyed.
        controller.pause().stop().saveInstanceState(state).destroy()

        // Only create(state) runs on the new instance, so the restored URL and the single reload
        // both come from onCreate handling a non-null bundle.
        val restored = Robolectric.buildActivity(CompWebActivity::class.java).create(state).get()
        val web = shadowOf(webView(restored))
        assertEquals(page, web.lastLoadedUrl)
        assertEquals(1, web.reloadInvocations)
    }

    @Test
    fun userCertificateAliasIsPickedStoredAndReused() {
        val controller = start()
        val activity = controller.get()

        // With no stored alias, asking for the certificate starts the system key chain chooser.
        activity.cargarCertificadoUsuario()
        assertEquals("com.android.keychain.CHOOSER", shadowOf(activity).nextStartedActivity.action)
        // The alias callback runs on its own thread, as key chain callbacks do. join waits for it,
        // and idling the main looper runs what it posted. A null alias, meaning no choice, still
        // ends with the login page loaded.
        Thread { activity.alias(null) }.apply { start(); join() }
        shadowOf(activity.mainLooper).idle()
        assertTrue(lastLoaded(activity).startsWith(GlobalConstants.PATH_LOGIN))

        Thread { activity.alias("some-alias") }.apply { start(); join() }
        shadowOf(activity.mainLooper).idle()
        // A chosen alias is stored encrypted in the compensa_pref file, and the login page is
        // loaded after that.
        val stored = activity.getSharedPreferences("compensa_pref", Context.MODE_PRIVATE).getString("user_certificate_alias", "")!!
        assertEquals("some-alias", CryptManager(activity).decrypt(stored))
        assertTrue(lastLoaded(activity).startsWith(GlobalConstants.PATH_LOGIN))
        controller.pause().stop().destroy()

        // A new activity reads the stored alias back, so no chooser starts and the decrypted alias
        // is exposed on the activity.
        val again = start().get()
        again.cargarCertificadoUsuario()
        assertNull(shadowOf(again).nextStartedActivity)
        assertEquals("some-alias", again.certificadoUsuarioAlias)
        assertTrue(lastLoaded(again).startsWith(GlobalConstants.PATH_LOGIN))
    }
}
