/*
 * Exposes methods that the injected page scripts call as CompensaJS. Two of them store the user
 * name and password, encrypted with CryptManager, in the shared preferences that CompWebViewClient
 * reads to prefill the login page. The third opens a video URL in CompensaMediaPlayerActivity.
 * WebView invokes @JavascriptInterface methods on a background thread, not the main thread.
 */
package com.talredor.compensa.presentation.ui.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface

import com.talredor.compensa.domain.security.CryptManager
import com.talredor.compensa.presentation.base.constants.GlobalConstants
import com.talredor.compensa.presentation.screens.video.CompensaMediaPlayerActivity

/**
 * Permite procesar peticiones javascript de la web.
 */
class CompensaJavaScriptInterface(private val activity: Activity) {
    /**
     * Unlike guardarCredenciales, this always stores the password and always turns remembering on.
     * A null argument is stored as an encrypted empty string.
     */
    @JavascriptInterface
    fun logincuatrecasas(usuario: String?, password: String?) {
        // Guarda las credenciales cifradas y activa recordarlas
        val usuarioCuatrecasas = usuario ?: ""
        val passwordCuatrecasas = password ?: ""
        val preferences = activity.getSharedPreferences(
            GlobalConstants.SHARED_PREF,
            Context.MODE_PRIVATE
        )
        val editor = preferences.edit()
        editor.putString(
            GlobalConstants.SHARED_USER,
            CryptManager(activity).encrypt(usuarioCuatrecasas)
        )
        editor.putString(
            GlobalConstants.SHARED_PASSWORD,
            CryptManager(activity).encrypt(passwordCuatrecasas)
        )
        editor.putBoolean(GlobalConstants.SHARED_REMEMBER, true)
        editor.apply()
    }

    @JavascriptInterface
    fun guardarCredenciales(usuario: String?, password: String?, recordarCredenciales: Int) {
        // Saves the encrypted credentials; the password only when remembering is requested.
        val usuarioCuatrecasas = usuario ?: ""
        // Any nonzero flag counts as remember. With 0, the stored password is overwritten by an
        // encrypted empty string while the user name is still kept, and the remember flag turns
        // false, so the login page stops prefilling.
        val passwordCuatrecasas = if (recordarCredenciales != 0) password ?: "" else ""
        val preferences = activity.getSharedPreferences(
            GlobalConstants.SHARED_PREF,
            Context.MODE_PRIVATE
        )
        val editor = preferences.edit()
        editor.putString(
            GlobalConstants.SHARED_USER,
            CryptManager(activity).encrypt(usuarioCuatrecasas)
        )
        editor.putString(
            GlobalConstants.SHARED_PASSWORD,
            CryptManager(activity).encrypt(passwordCuatrecasas)
        )
        editor.putBoolean(
            GlobalConstants.SHARED_REMEMBER,
            recordarCredenciales != 0
        )
        editor.apply()
    }

    @JavascriptInterface
    fun openVideo(url: String) {
        val i = Intent(activity, CompensaMediaPlayerActivity::class.java)
        // FLAG_ACTIVITY_NEW_TASK starts the player in a new task, and url is passed as-is under
        // the VIDEO_URL extra.
        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        i.putExtra(GlobalConstants.VIDEO_URL, url)
        activity.startActivity(i)
    }
}
