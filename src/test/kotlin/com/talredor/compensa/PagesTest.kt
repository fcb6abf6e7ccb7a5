/*
 * Checks the pieces CompWebActivity hands to its WebView. The WebViewClient decides which links
 * stay in the app, answers out-of-app requests and injects scripts when a page finishes. The
 * JavaScript bridge is registered as CompensaJS, and a separate activity plays videos full screen.
 * Each test builds a resumed main screen and reaches the client and the bridge through the shadow
 * WebView. Credentials pass through the compensa_pref file in encrypted form: the bridge writes
 * them and the client reads them back when the login page finishes. The test uses CryptManager on
 * both sides, so only the round trip is checked.
 */
package com.talredor.compensa

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.talredor.compensa.domain.security.CryptManager
import com.talredor.compensa.presentation.base.constants.GlobalConstants
import com.talredor.compensa.presentation.screens.main.CompWebActivity
import com.talredor.compensa.presentation.screens.video.CompensaMediaPlayerActivity
import com.talredor.compensa.presentation.ui.webview.CompensaJavaScriptInterface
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
import org.robolectric.Shadows.shadowOf

/** The WebViewClient, JavaScript bridge and video player that CompWebActivity joins. */
@RunWith(RobolectricTestRunner::class)
class PagesTest {
    private lateinit var activity: CompWebActivity
    private lateinit var webView: WebView
    /**
     * Read from the shadow on each use, so it is the client the activity last set.
     */
    private val client get() = shadowOf(webView).webViewClient
    private val prefs get() = activity.getSharedPreferences("compensa_pref", Context.MODE_PRIVATE)

    @Before
    fun startMainScreen() {
        installPlayServices()
        activity = Robolectric.buildActivity(CompWebActivity::class.java).setup().get()
        webView = activity.findViewById(R.id.main_web_view)!!
    }

    @After
    fun stopKoin() = StandAloneContext.stopKoin()

    /**
     * A main-frame GET with a user gesture; only the URL changes between calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Takes the next started activity and returns its data only when the intent is ACTION_VIEW,
     * otherwise null.
     */
    private fun openedOutside(): Uri? = shadowOf(activity).nextStartedActivity
        ?.takeIf { it.action == Intent.ACTION_VIEW }?.data

    @Test
    fun linksStayInTheAppOrOpenOutside() {
        // A login URL that carries ReturnUrl is intercepted and replaced by the plain app login
        // URL with app=1&logo=2.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(GlobalConstants.PATH_LOGIN + "?ReturnUrl=%2f")))
        assertEquals(GlobalConstants.PATH_LOGIN + "?app=1&logo=2", shadowOf(webView).lastLoadedUrl)

        // Allowed hosts, identity provider pages included, load inside the WebView: the override
        // returns false and nothing opens outside.
        val stay = listOf(
            "https://www.payroll-portal.example/Nomina/Index",
            "https://app.payroll-portal.example/x",
            "https://sts.client.example/adfs/ls",
            "https://saml.payroll-portal.example/sso",
            "https://acme.okta.com/app",
            "https://fs.insurer-one.example/login",
            "https://benefits-staging.example/a",
            "https://www.partner-rewards.example/b",
            "https://login.microsoftonline.com/common/oauth2"
        )
        // PDFs in either letter case, foreign hosts, hosts that only contain part of an allowed
        // name, and URLs carrying OutAPP all go to an ACTION_VIEW intent.
        val outside = listOf(
            "https://www.payroll-portal.example/docs/nomina.pdf",
            "https://www.partner-rewards.example/catalogo.PDF",
            "https://news.example.org/",
            "https://posts.example.net/", "https://oktaverse.example/", "https://notlive.com.example.net/",
            "https://www.payroll-portal.example/Doc?id=1&OutAPP"
        )
        for (url in stay) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, request(url)))
            assertNull(url, openedOutside())
        }
        for (url in outside) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, request(url)))
            assertEquals(Uri.parse(url), openedOutside())
        }

        // A scheme no installed app handles is dropped.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("market://details?id=x")))
    }

    @Test
    fun outAppRequestsOpenOutsideWithAnEmpty204() {
        val url = "https://www.payroll-portal.example/Doc?id=1&OutAPP"
        // For an OutAPP URL the client returns an empty 204 response, where a read() of -1 means
        // zero bytes, and opens the URL outside.
        val response = client.shouldInterceptRequest(webView, request(url))!!

        assertEquals(204, response.statusCode)
        assertEquals(-1, response.data.read())
        assertEquals(Uri.parse(url), openedOutside())
        // Other requests get null, which lets the WebView load them normally.
        assertNull(client.shouldInterceptRequest(webView, request("https://www.payroll-portal.example/Home")))
    }

    @Test
    fun loginPageGetsTheRememberBoxAndEveryPageTheLinks() {
        val loaded = mutableListOf<String>()
        // A WebView subclass records loadUrl calls, so the injected scripts can be checked as
        // strings.
        val page = object : WebView(activity) {
            override fun loadUrl(url: String) { loaded += url }
        }
        val crypt = CryptManager(activity)
        // The stored user name holds a quote and the password a backslash, to check escaping
        // inside single-quoted JavaScript strings. The script must carry o\'brien and se\\creto.
        prefs.edit().putBoolean("login_nativo_recordar_credenciales", true)
            .putString("login_nativo_usuario", crypt.encrypt("o'brien"))
            .putString("login_nativo_password", crypt.encrypt("se\\creto")).commit()

        client.onPageFinished(page, GlobalConstants.PATH_LOGIN + "?app=1&logo=2")
        // On the login page three scripts run in order: the remember box with saved credentials,
        // the logout link pointed at the login page, and the video hook.
        assertEquals(3, loaded.size)
        assertTrue(loaded[0].contains("id=\"chk_recordar\" checked=\"checked\""))
        assertTrue(loaded[0].contains("UserName').value = 'o\\'brien'"))
        assertTrue(loaded[0].contains("Password').value = 'se\\\\creto'"))
        assertTrue(loaded[1].contains("logout_responsive').href = \"${GlobalConstants.PATH_LOGIN}\""))
        assertTrue(loaded[2].contains("CompensaJS.openVideo"))
        // Finishing a page also hides the loading bar.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loading_bar)!!.visibility)

        loaded.clear()
        // With remembering off, the box is unchecked and the saved user name is not filled in.
        prefs.edit().putBoolean("login_nativo_recordar_credenciales", false).commit()
        client.onPageFinished(page, GlobalConstants.PATH_LOGIN + "?app=1&logo=2")
        assertTrue(loaded[0].contains("id=\"chk_recordar\">"))
        assertFalse(loaded[0].contains("o\\'brien"))

        loaded.clear()
        // Other pages get only the two link scripts, the logout one first.
        client.onPageFinished(page, "https://www.payroll-portal.example/Home")
        assertEquals(2, loaded.size)
        assertTrue(loaded[0].contains("logout_responsive"))
    }

    @Test
    fun javaScriptBridgeStoresCredentialsAndOpensVideos() {
        val bridge = shadowOf(webView).getJavascriptInterface("CompensaJS") as CompensaJavaScriptInterface
        val crypt = CryptManager(activity)
        fun stored(key: String) = crypt.decrypt(prefs.getString(key, "")!!)

        // A flag of 1 keeps the password and turns remembering on. A flag of 0 keeps the user
        // name, leaves the password empty and turns remembering off.
        bridge.guardarCredenciales("ana", "secreto", 1)
        assertEquals("ana", stored("login_nativo_usuario"))
        assertEquals("secreto", stored("login_nativo_password"))
        assertTrue(prefs.getBoolean("login_nativo_recordar_credenciales", false))

        bridge.guardarCredenciales("ana", "secreto", 0)
        assertEquals("ana", stored("login_nativo_usuario"))
        assertEquals("", stored("login_nativo_password"))
        assertFalse(prefs.getBoolean("login_nativo_recordar_credenciales", true))

        // This other entry point stores both values and turns remembering on.
        bridge.logincuatrecasas("luis", "clave")
        assertEquals("luis", stored("login_nativo_usuario"))
        assertEquals("clave", stored("login_nativo_password"))
        assertTrue(prefs.getBoolean("login_nativo_recordar_credenciales", false))

        // openVideo starts the player activity with the URL in the VIDEO_URL extra.
        bridge.openVideo("https://videos.example/v1.mp4")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(CompensaMediaPlayerActivity::class.java.name, started.component!!.className)
        assertEquals("https://videos.example/v1.mp4", started.getStringExtra(GlobalConstants.VIDEO_URL))
    }

    @Test
    fun videoPlayerShowsTheVideoFullScreen() {
        val intent = Intent(activity, CompensaMediaPlayerActivity::class.java)
            .putExtra(GlobalConstants.VIDEO_URL, "https://videos.example/v1.mp4")
        val player = Robolectric.buildActivity(CompensaMediaPlayerActivity::class.java, intent).setup().get()

        // The player sets a WebView as its content view, so it is the first child of the content
        // frame.
        val video = player.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals("https://videos.example/v1.mp4", shadowOf(video).lastLoadedUrl)
        assertTrue(video.settings.javaScriptEnabled)
        // Full screen comes from the window flag, and there is no action bar.
        assertTrue(player.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertNull(player.supportActionBar)

        // Without a URL extra, the player finishes at once.
        val empty = Robolectric.buildActivity(CompensaMediaPlayerActivity::class.java).setup().get()
        assertTrue(empty.isFinishing)
    }
}
