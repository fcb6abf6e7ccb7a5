/*
 * Hosts the app's single WebView screen and connects it to native services resolved through Koin:
 * network and root checks, notifications, downloads, file uploads and a client certificate taken
 * from the Android KeyChain. onCreate starts Koin, shows a crash dialog if the launching intent
 * asks for one, then loads the page or, when offline, offers a retry dialog. Each onResume re-runs
 * the root check and either reloads the page or loads a resource string into the view. The client
 * certificate alias is cached encrypted in shared preferences and picked by the user only when no
 * alias is stored.
 */
package com.talredor.compensa.presentation.screens.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.security.KeyChain
import android.security.KeyChainAliasCallback
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.talredor.compensa.R
import com.talredor.compensa.domain.security.CryptManager
import com.talredor.compensa.domain.security.RootManager
import com.talredor.compensa.presentation.base.BaseActivity
import com.talredor.compensa.presentation.base.constants.GlobalConstants
import com.talredor.compensa.presentation.base.di.mainModule
import com.talredor.compensa.presentation.screens.main.viewModel.MainViewModel
import com.talredor.compensa.presentation.ui.dialog.DialogManager
import com.talredor.compensa.presentation.ui.webview.CompDownloadListener
import com.talredor.compensa.presentation.ui.webview.CompWebChromeClient
import com.talredor.compensa.presentation.ui.webview.CompWebViewClient
import com.talredor.compensa.presentation.ui.webview.CompWebViewNavigation
import com.talredor.compensa.presentation.ui.webview.CompensaJavaScriptInterface
import com.talredor.compensa.presentation.utils.files.DownloadManager
import com.talredor.compensa.presentation.utils.hardware.NetworkManager
import com.talredor.compensa.presentation.utils.hardware.PermissionManager
import com.talredor.compensa.presentation.utils.notifications.CompNotificationManager

import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Locale

import kotlinx.android.synthetic.main.activity_main.*

import org.koin.android.ext.android.inject
import org.koin.android.ext.android.startKoin
import org.koin.android.viewmodel.ext.android.viewModel
import org.koin.standalone.StandAloneContext

class CompWebActivity : BaseActivity(), CompWebViewNavigation, KeyChainAliasCallback {

    /**
     * These delegates are lazy, so Koin resolves them on first access, which happens only after
     * startKoin in onCreate; reading them before that point would have no context to resolve from.
     */
    private val mainViewModel: MainViewModel by viewModel()
    private val dialogManager: DialogManager by inject()
    private val rootManager: RootManager by inject()
    private val compNotificationManager: CompNotificationManager by inject()
    private val networkManager: NetworkManager by inject()
    private val downloadManager: DownloadManager by inject()
    private val permissionManager: PermissionManager by inject()
    /**
     * The alias is set on the UI thread, while the private key and chain are written later from
     * the background thread in obtenerCertificadoUsuarioDesdeKeyChain.
     */
    var certificadoUsuarioAlias: String? = null
    var certificadoUsuarioPrivateKey: PrivateKey? = null
    var certificadoUsuarioCadena: Array<X509Certificate>? = null
    /**
     * KeyChainAliasCallback result from choosePrivateKeyAlias; it can arrive off the main thread,
     * so the work is posted to the UI thread, and alias is null when the user cancels the picker.
     */
    override fun alias(alias: String?) {
        runOnUiThread(AliasRunnable(alias, this))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Each activity instance starts the Koin context here and stops it in onDestroy, so the
        // two calls stay paired.
        startKoin(
            this,
            listOf(mainModule)
        )

        checkIfIsFromCrash()
        initApp(savedInstanceState)
    }

    /**
     * Resume when the user enters the app
     */
    override fun onResume() {
        super.onResume()

        checkIfIsRoot()
        loadUrl()
    }

    override fun onDestroy() {
        StandAloneContext.stopKoin()
        super.onDestroy()
    }

    private fun initApp(savedInstanceState: Bundle?) {
        // When offline, Retry runs initApp again with null, so any saved WebView state is dropped
        // and a fresh URL is loaded; Cancel closes the activity.
        if (networkManager.isOnline()) {
            compNotificationManager.initNotificationManager(this)
            initViews(savedInstanceState)
        } else {
            dialogManager.showAlert(R.string.msg_no_internet_titulo,
                                    R.string.msg_no_internet_mensaje,
                                    R.string.msg_no_internet_reintentar,
                                    R.string.msg_no_internet_cancelar,
                                    { initApp(null) },
                                    { finish() })
        }
    }

    /**
     * State saved in onSaveInstanceState is restored here; otherwise the start URL, which includes
     * the push token, is built and loaded.
     */
    private fun initViews(savedInstanceState: Bundle?) {
        initWebView()

        if (savedInstanceState != null) {
            //If the saved state is not null the webView is going to be restored and then reload
            main_web_view.restoreState(savedInstanceState)
            main_web_view.reload()
        } else {
            loadWebView()
        }
    }

    private fun initWebView() {
        main_web_view.webViewClient =
            CompWebViewClient(this, this, CryptManager(this))
        // Remote debugging of the web contents is on only when the installed app carries the
        // debuggable flag.
        WebView.setWebContentsDebuggingEnabled(
            (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        )
        main_web_view.setDownloadListener(
                CompDownloadListener(this, dialogManager, permissionManager))
        main_web_view.webChromeClient = CompWebChromeClient(this, downloadManager)
        main_web_view.settings.javaScriptEnabled = true
        main_web_view.settings.loadWithOverviewMode = true
        main_web_view.settings.useWideViewPort = true
        main_web_view.settings.saveFormData = false
        main_web_view.settings.setSupportZoom(true)
        main_web_view.settings.displayZoomControls = false
        main_web_view.settings.builtInZoomControls = true
        // setAcceptThirdPartyCookies exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(main_web_view, true)
        }

        // Returning false leaves every touch event for the WebView to handle.
        main_web_view.setOnTouchListener { _, _ -> false }

        // Pages can reach CompensaJavaScriptInterface under the name CompensaJS because JavaScript
        // is enabled above.
        main_web_view.addJavascriptInterface(CompensaJavaScriptInterface(this), "CompensaJS")
    }

    fun loadWebView() {
        main_web_view.loadUrl(mainViewModel.generateURLWithPushToken())
    }

    /**
     * Finds the client certificate alias in three steps: the in-memory field, then the encrypted
     * value in preferences, then the system picker, whose result comes back through alias().
     */
    fun cargarCertificadoUsuario() {
        if (certificadoUsuarioAlias.isNullOrEmpty()) {
            val prefs = getSharedPreferences(GlobalConstants.SHARED_PREF, Context.MODE_PRIVATE)
            val aliasCertificadoUsuarioCifrado = prefs.getString("user_certificate_alias", "")
            // An empty or missing stored value skips decryption and goes on to the picker.
            if (aliasCertificadoUsuarioCifrado.isNullOrEmpty().not()) {
                certificadoUsuarioAlias =
                    CryptManager(this).decrypt(aliasCertificadoUsuarioCifrado!!)
            }
        }

        if (certificadoUsuarioAlias.isNullOrEmpty()) {
            val keyTypes = arrayOf<String>()
            val issuers: Array<Principal>? = null
            val host: String? = GlobalConstants.BASE_DOMAIN
            // -1 leaves the port unspecified for the picker; only the host is given as context.
            val port = -1

            KeyChain.choosePrivateKeyAlias(
                this,
                this,
                keyTypes,
                issuers,
                host,
                port,
                null
            )
        } else {
            // loadWebView runs straight after starting the background lookup and does not wait for
            // the key and chain to be set.
            obtenerCertificadoUsuarioDesdeKeyChain()
            loadWebView()
        }
    }

    fun obtenerCertificadoUsuarioDesdeKeyChain() {
        if (certificadoUsuarioAlias.isNullOrEmpty().not()) {
            // KeyChain refuses calls on the main thread, so the lookup runs on its own thread.
            // Any failure clears both the chain and the key, so they are never left half-set.
            Thread {
                try {
                    certificadoUsuarioCadena =
                        KeyChain.getCertificateChain(this, certificadoUsuarioAlias!!)
                    certificadoUsuarioPrivateKey = KeyChain.getPrivateKey(this, certificadoUsuarioAlias!!)
                } catch (e: Exception) {
                    //Si no se puede obtener el certificado del KeyChain se descartan la cadena y la clave
                    certificadoUsuarioCadena = null
                    certificadoUsuarioPrivateKey = null
                }
            }.start()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        main_web_view.saveState(outState)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_settings) {
            main_web_view.loadUrl(GlobalConstants.PATH_PRIVACY_POLICY)

            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Hands a file chooser's result back to the waiting WebView callback held in downloadManager,
     * then clears that callback so a result is delivered only once.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        when (requestCode) {
            GlobalConstants.TAKE_PICTURE -> {
                // A cancelled camera intent or a missing Uri resets the pending callbacks instead
                // of delivering a value.
                val result: Uri? = intent?.data

                if (resultCode == Activity.RESULT_OK && result != null) {
                    downloadManager.mUploadMessageArr?.onReceiveValue(arrayOf(result))
                    downloadManager.mUploadMessageArr = null
                } else {
                    downloadManager.resetMessages()
                }
            }
            GlobalConstants.INPUT_FILE_REQUEST_CODE -> {
                if (downloadManager.mUploadMessageArr == null) return

                // parseResult turns the result code and intent into a Uri array, or null when the
                // chooser was cancelled.
                downloadManager.mUploadMessageArr!!.onReceiveValue(
                        WebChromeClient.FileChooserParams.parseResult(
                                resultCode,
                                intent
                        )
                )
                downloadManager.mUploadMessageArr = null
            }
            GlobalConstants.FILE_CHOOSER_RESULT_CODE -> {
                // Uses the single-Uri callback; with no callback pending the result is ignored.
                if (downloadManager.mUploadMessage == null) return

                val result: Uri? = intent?.data

                if (resultCode == Activity.RESULT_OK && result != null) {
                    downloadManager.mUploadMessage!!.onReceiveValue(result)
                    downloadManager.mUploadMessage = null
                } else {
                    downloadManager.resetMessages()
                }
            }
        }
    }

    /**
     * The WebView becomes visible only for an authorised user; the loading bar is hidden in either
     * case.
     */
    override fun onPageLoadComplete() {
        if (mainViewModel.userAuthorized) {
            main_web_view.visibility = View.VISIBLE
        }
        hideLoading()
    }

    /**
     * Runs on every resume, including the first one after onCreate, when the view has no URL yet:
     * the null URL fails the check and the resource string is loaded.
     */
    private fun loadUrl() {
        val url: String? = main_web_view.url?.toLowerCase(Locale.ROOT)

        // Pages whose URL contains PATH_REGISTER_TIME, compared in lower case, get a full reload
        // instead of the injected string.
        if (url?.contains(GlobalConstants.PATH_REGISTER_TIME) == true) {
            main_web_view.reload()
            return
        }

        main_web_view.loadUrl(resources.getString(R.string.navigation_js_injection_on_resume))
    }

    override fun onBackPressed() {
        // Back walks the WebView's history first and leaves the activity only when there is no
        // page to return to.
        if (main_web_view.canGoBack()) {
            main_web_view.goBack()
        } else {
            super.onBackPressed()
        }
    }

    private fun checkIfIsRoot() {
        // On a rooted device the page is hidden and the only button of the dialog closes the
        // activity.
        if (rootManager.isDeviceRooted()) {
            main_web_view.visibility = View.INVISIBLE
            dialogManager.showDialog(
                    R.string.root_dialog_title,
                    R.string.root_dialog_message,
                    R.string.root_dialog_accept_button,
                    { finish() }
            )
        }
    }

    /**
     * Creates a dialog with the information sent by the crash notification
     */
    private fun checkIfIsFromCrash() {
        // A missing extras bundle throws at the first !! and is caught, so crash stays false; a
        // missing key reads as 0 and also gives false.
        var crash: Boolean = false

        try {
            crash = intent.extras!!.getInt(resources.getString(R.string.notification_dialog_crash)) > 0
        } catch (ex: Exception) {
        } finally {
            try {
                if (crash) {
                    // A missing title or message becomes an empty string, and the dialog's button
                    // closes the activity.
                    val title = intent.extras!!.getString(
                            resources.getString(R.string.notification_dialog_title)
                    ) ?: ""
                    val message = intent.extras!!.getString(
                            resources.getString(R.string.notification_dialog_message)
                    ) ?: ""

                    dialogManager.showDialog(title,
                                             message,
                                             R.string.notification_dialog_accept_button,
                                             { finish() })
                } else {
                    setContentView(R.layout.activity_main)
                }
            } catch (e: Exception) {
            }
        }
    }

    private fun hideLoading() {
        loading_bar.visibility = View.GONE
    }

    /**
     * Runs the picker result on the UI thread: a chosen alias is encrypted and stored, then its
     * key and chain are fetched; the page loads whether or not an alias was chosen.
     */
    class AliasRunnable(private val mAlias: String?, private val mActivity: CompWebActivity) : Runnable {

        override fun run() {
            if (mAlias != null) {
                val prefs = mActivity.getSharedPreferences(GlobalConstants.SHARED_PREF, Context.MODE_PRIVATE)
                val editor = prefs.edit()
                val aliasCertificadoUsuarioCifrado =
                    CryptManager(mActivity.applicationContext).encrypt(mAlias)
                editor.putString("user_certificate_alias", aliasCertificadoUsuarioCifrado)
                // commit writes synchronously, so the encrypted alias is already stored when the
                // lookup starts and can be read back by cargarCertificadoUsuario on later calls.
                editor.commit()

                mActivity.certificadoUsuarioAlias = mAlias
                mActivity.obtenerCertificadoUsuarioDesdeKeyChain()
            }

            mActivity.loadWebView()
        }
    }
}
