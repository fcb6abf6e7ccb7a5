/*
 * Loads a video URL from the VIDEO_URL extra into a full-screen WebView built in code. JavaScript
 * is on, and a CompensaJavaScriptInterface is exposed to the page. requestWindowFeature comes
 * before setContentView, because the platform requires window features to be set before content.
 */
package com.talredor.compensa.presentation.screens.video

import android.os.Build
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import com.talredor.compensa.presentation.base.BaseActivity
import com.talredor.compensa.presentation.base.constants.GlobalConstants
import com.talredor.compensa.presentation.ui.webview.CompensaJavaScriptInterface

class CompensaMediaPlayerActivity : BaseActivity() {

    var url: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        parseExtras()
        val webview = initWebView()

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)

        setContentView(webview)
        webview.loadUrl(url)
    }

    private fun parseExtras() {
        try {
            // If the extra is missing, url stays empty; if the extras are null, finish is called,
            // but onCreate still goes on.
            url = intent.extras!!.getString(GlobalConstants.VIDEO_URL) ?: ""
        } catch (e: Exception) {
            finish()
        }
    }

    private fun initWebView(): WebView {
        val webView = WebView(this)

        // Check if safe browsing is supported
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The safeBrowsingEnabled setting exists only from API 26 (O).
            webView.settings.safeBrowsingEnabled = true
        }

        // Set whether to enable JavaScript.
        webView.settings.javaScriptEnabled = true

        // Page scripts reach the interface under the name CompensaJS; this works only because
        // JavaScript is enabled above.
        webView.addJavascriptInterface(CompensaJavaScriptInterface(this), "CompensaJS")

        return webView
    }
}
