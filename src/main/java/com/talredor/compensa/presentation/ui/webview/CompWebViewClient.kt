/*
 * Decides, for each navigation in the app's WebView, whether the page stays in the WebView, is
 * redirected to the login page with fixed query parameters, or is handed to another app through an
 * ACTION_VIEW intent. Resource requests whose URL contains "&OutAPP" are also sent out, and the
 * WebView gets an empty 204 response instead. After each page finishes loading, scripts are
 * injected. On the login page, one adds a remember checkbox, prefills stored credentials decrypted
 * by cryptManager when remembering is on, and routes the login button to
 * CompensaJS.guardarCredenciales. On every page, others rewrite the logout link and hook the video
 * element, and then the navigator is notified.
 */
package com.talredor.compensa.presentation.ui.webview

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.talredor.compensa.domain.security.CryptManager
import com.talredor.compensa.presentation.base.constants.GlobalConstants
import com.talredor.compensa.presentation.screens.main.CompWebActivity

import java.io.ByteArrayInputStream
import java.util.Locale

/**
 * Cliente para gestion de peticiones web.
 */
class CompWebViewClient(
    private val navigator: CompWebViewNavigation,
    private val activity: CompWebActivity,
    private val cryptManager: CryptManager
) : WebViewClient() {

    fun postLog(msg: String) {
        Log.d("COMPENSA", msg)
    }

    /**
     * WebView calls this off the main thread for every resource request. When the view, the
     * request or its URL is null, returning null lets WebView load the resource normally.
     */
    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        if (view == null)
            return null
        if (request == null)
            return null
        if (request.url == null)
            return null

        val url = request.url.toString()

        // This is a plain substring test, so "&OutAPP" anywhere in the URL, including inside a
        // query value, opens the URL in whatever app handles ACTION_VIEW.
        if (url.contains("&OutAPP")) {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            view.context.startActivity(i)
            // The empty 204 body gives WebView a completed response, so the resource itself is
            // never fetched inside the page.
            val response =
                WebResourceResponse("text/html", "utf-8", ByteArrayInputStream(byteArrayOf()))
            response.setStatusCodeAndReasonPhrase(204, "No Content")
            return response
        }
        return null
    }

    /**
     * Only the request's URL is passed on; other request details, such as whether it is a
     * main-frame request or a redirect, play no part in the decision.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean {
        return shouldOverrideUrlLoadingDeprecated(view, request.url.toString())
    }

    /**
     * Returns false to let this WebView load url, and true when url has been handled here. The
     * checks run in order: login redirect, known hosts, EXCEPTIONS_URL hosts, then the external
     * intent.
     */
    private fun shouldOverrideUrlLoadingDeprecated(view: WebView, url: String): Boolean {
        // A URL containing any EXCEPTIONS_URL_OUT entry fails the login check, the known-host
        // check and the EXCEPTIONS_URL check, so it always reaches the external-intent step.
        val isExceptionOut =
            (GlobalConstants.EXCEPTIONS_URL_OUT
                .any { url.contains(it) })

        // A login URL that does not end with logo=2 is replaced by loginPath?app=1&logo=2. Because
        // the new URL ends with logo=2, it no longer matches this branch when it is seen again.
        if (url.startsWith(GlobalConstants.PATH_LOGIN) &&
            !url.endsWith("logo=2") && !isExceptionOut
        ) {
            view.loadUrl("${GlobalConstants.loginPath}?app=1&logo=2")
            return true
        }
        // Los dominios conocidos se cargan en el WebView, salvo PDFs y excepciones
        val host = Uri.parse(url).host?.lowercase(Locale.ROOT)
        // The host is lowercased with Locale.ROOT, so matching ignores case and the device locale.
        // A URL without a host, such as a mailto: link, skips this block, matches no
        // EXCEPTIONS_URL entry and is opened externally.
        if (host != null) {
            // isDomainOrSubdomain needs an exact domain or a dot-bounded suffix, while hasLabel
            // matches a whole label anywhere in the host. For example, both sts.example.org and
            // login.sts.example.org match "sts".
            if (isDomainOrSubdomain(host, GlobalConstants.BASE_DOMAIN) ||
                hasLabel(host, "sts") ||
                hasLabel(host, "saml") ||
                host.endsWith("fs.insurer-one.example") ||
                isDomainOrSubdomain(host, "benefits-staging.example") ||
                isDomainOrSubdomain(host, "partner-rewards.example") ||
                hasLabel(host, "okta")
            ) {
                // Known hosts still go to an external app when the lowercased URL ends in .pdf. A
                // URL such as file.pdf?x=1 does not end with it, so it stays in the WebView.
                if (!url.lowercase(Locale.ROOT).endsWith(".pdf") && !isExceptionOut) {
                    return false
                }
            }
        }
        if (!isExceptionOut) {
            // When host is null, no entry matches and the URL falls through to the intent.
            val isException =
                (GlobalConstants.EXCEPTIONS_URL
                    .any { host != null && isDomainOrSubdomain(host, it) })
            if (isException) {
                return false
            }
        }
        // Anything not kept above goes to the system. If no app can handle it, the exception is
        // swallowed, but true is still returned, so the WebView does not load it either.
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        try {
            view.context.startActivity(i)
        } catch (e: ActivityNotFoundException) {
        }
        return true
    }

    /**
     * With domain example.com, both example.com and a.example.com match, but badexample.com does
     * not, because of the leading dot.
     */
    private fun isDomainOrSubdomain(host: String, domain: String): Boolean =
        host == domain || host.endsWith(".$domain")

    /**
     * Wrapping the host in dots lets a label match at its start, middle or end. saml.idp.org
     * becomes .saml.idp.org., which contains .saml., whereas mysaml.org does not.
     */
    private fun hasLabel(host: String, label: String): Boolean = ".$host.".contains(".$label.")

    override fun onReceivedClientCertRequest(
        view: WebView?, request: ClientCertRequest
    ) {
        // Each client-certificate request is ignored, so the connection continues without
        // presenting a certificate.
        request.ignore()
    }

    // Escapa el valor para insertarlo dentro de una cadena JS entre comillas simples.
    private fun escapeJs(value: String?): String? =
        value?.replace("\\", "\\\\")?.replace("'", "\\'")
            ?.replace("\n", "\\n")?.replace("\r", "\\r")

    /**
     * Each script is queued with loadUrl using the javascript: scheme, in the order login, logout
     * link, video. The navigator is notified right after they are queued.
     */
    override fun onPageFinished(view: WebView, url: String) {
        // Only URLs starting with PATH_LOGIN get a login script. Its two variants differ in three
        // ways: whether the checkbox starts checked, whether the stored user and password are
        // filled in, and whether unchecking still saves the user name. The chk_recordar id keeps
        // the row from being added twice, but the button's onclick is reassigned on every load.
        val jsCodeComposite = if (url.startsWith(GlobalConstants.PATH_LOGIN)) {
            val preferences = activity.getSharedPreferences(
                GlobalConstants.SHARED_PREF,
                Context.MODE_PRIVATE
            )
            // Stored values fall back to an empty string when missing, are decrypted, and then go
            // through escapeJs, because they are spliced into single-quoted JS strings.
            if (preferences.getBoolean(
                    GlobalConstants.SHARED_REMEMBER,
                    false
                )
            ) {
                "javascript:(function() { if (document.getElementById('chk_recordar') == null) { " +
                        "var tr_recordar = document.createElement('tr'); tr_recordar.innerHTML = '" +
                        "<div style=\"padding-top:100px;\" class=\"innerLoginDiv\" align=\"left\" style=\"padding-top:160px!important;\">" +
                        "<table style=\"width:100%\"><tbody><tr><td style=\"width:25%; overflow:hidden; display:inline-block; white-space:nowrap;\">" +
                        "<input type=\"checkbox\" style=\"display:inline-block;margin-left:60px;\" id=\"chk_recordar\" checked=\"checked\">" +
                        "</td><td style=\"width:74%; overflow:hidden; display:inline-block; padding:0px;\">" +
                        "<span style=\"padding:20px; font-size:32px; color: #afafb0;" +
                        " display:inline-block; font-family:Tahoma !important; font-weight:bold !important; margin-top:-30px !important;\">" +
                        "Recordar credenciales</span></td></tr></tbody></table></div>'; " +
                        "document.getElementById('tBody_Login1').children[0].appendChild(tr_recordar); } " +
                        "document.getElementById('ctl00_Login1_UserName').value = '" + escapeJs(cryptManager.decrypt(
                    preferences.getString(
                        GlobalConstants.SHARED_USER,
                        ""
                    ) ?: ""
                )) + "'; " +
                        "document.getElementById('ctl00_Login1_Password').value = '" + escapeJs(cryptManager.decrypt(
                    preferences.getString(
                        GlobalConstants.SHARED_PASSWORD,
                        ""
                    ) ?: ""
                )) + "'; " +
                        "document.getElementById('ctl00_Login1_LoginButton').onclick = function() { " +
                        "if (CompensaJS != undefined) { " +
                        "if (CompensaJS.guardarCredenciales != undefined) { " +
                        "if (document.getElementById('chk_recordar').checked) " +
                        "CompensaJS.guardarCredenciales(document.getElementById('ctl00_Login1_UserName').value, document.getElementById('ctl00_Login1_Password').value, 1); " +
                        "else " +
                        "CompensaJS.guardarCredenciales('','', 0); " +
                        "} } }; " +
                        "})() "
            } else {
                "javascript:(function() { if (document.getElementById('chk_recordar') == null) { " +
                        "var tr_recordar = document.createElement('tr'); " +
                        "tr_recordar.innerHTML = '<div style=\"padding-top:100px;\" class=\"innerLoginDiv\" align=\"left\" style=\"padding-top:160px!important;\"" +
                        "><table style=\"width:100%\"><tbody><tr><td style=\"width:25%; overflow:hidden; display:inline-block; white-space:nowrap;\">" +
                        "<input type=\"checkbox\" style=\"display:inline-block;margin-left:60px;\" id=\"chk_recordar\">" +
                        "</td><td style=\"width:74%; overflow:hidden; display:inline-block; padding:0px;\"><span style=\"padding:20px; font-size:32px;" +
                        " color: #afafb0; display:inline-block; font-family:Tahoma !important; font-weight:bold !important; margin-top:-30px !important;\">" +
                        "Recordar credenciales</span></td></tr></tbody></table></div>'; " +
                        "document.getElementById('tBody_Login1').children[0].appendChild(tr_recordar); " +
                        "} " +
                        "document.getElementById('ctl00_Login1_LoginButton').onclick = function() { " +
                        "if (CompensaJS != undefined) { " +
                        "if (CompensaJS.guardarCredenciales != undefined) { " +
                        "if (document.getElementById('chk_recordar').checked) " +
                        "CompensaJS.guardarCredenciales(document.getElementById('ctl00_Login1_UserName').value, " +
                        "document.getElementById('ctl00_Login1_Password').value, 1); " +
                        "else " +
                        "CompensaJS.guardarCredenciales(document.getElementById('ctl00_Login1_UserName').value,'', 0); " +
                        "} } }; " +
                        "})() "
            }
        } else {
            // Pages outside the login path get no login script.
            null
        }

        // Runs on every page and points the logout_responsive link at loginPath.
        val jsCodeFinal = "javascript: " + "(" +
                "function() { " +
                "document." +
                "getElementById('logout_responsive').href = \"${GlobalConstants.loginPath}\"; })() "

        // Uses jQuery ($) from the page. It turns off pointer events on #videoComunicado and sends
        // clicks on .video to CompensaJS.openVideo with that element's src.
        val externalJsCode = "javascript: ( function() { $('#videoComunicado').css('pointer-events', 'none');" +
                "$('.video').on('click', function() { CompensaJS.openVideo( $('#videoComunicado').attr('src'))});})() "

        jsCodeComposite?.let { view.loadUrl(it) }
        view.loadUrl(jsCodeFinal)
        view.loadUrl(externalJsCode)
        navigator.onPageLoadComplete()
    }
}
