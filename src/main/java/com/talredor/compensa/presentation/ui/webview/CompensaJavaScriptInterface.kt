package com.talredor.compensa.presentation.ui.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface

import com.talredor.compensa.domain.security.CryptManager
import com.talredor.compensa.presentation.screens.video.CompensaMediaPlayerActivity

/**
 * Permite procesar peticiones javascript de la web.
 */
class CompensaJavaScriptInterface(private val activity: Activity) {
    @JavascriptInterface
    fun logincuatrecasas(usuario: String?, password: String?) {
        // Guarda las credenciales cifradas y activa recordarlas
        val usuarioCuatrecasas = usuario ?: ""
        val passwordCuatrecasas = password ?: ""
        val preferences = activity.getSharedPreferences(
            "compensa_pref",
            Context.MODE_PRIVATE
        )
        val editor = preferences.edit()
        editor.putString(
            "login_nativo_usuario",
            CryptManager(activity).encrypt(usuarioCuatrecasas)
        )
        editor.putString(
            "login_nativo_password",
            CryptManager(activity).encrypt(passwordCuatrecasas)
        )
        editor.putBoolean("login_nativo_recordar_credenciales", true)
        editor.apply()
    }

    @JavascriptInterface
    fun guardarCredenciales(usuario: String?, password: String?, recordarCredenciales: Int) {
        // Saves the encrypted credentials; the password only when remembering is requested.
        val usuarioCuatrecasas = usuario ?: ""
        val passwordCuatrecasas = if (recordarCredenciales != 0) password ?: "" else ""
        val preferences = activity.getSharedPreferences(
            "compensa_pref",
            Context.MODE_PRIVATE
        )
        val editor = preferences.edit()
        editor.putString(
            "login_nativo_usuario",
            CryptManager(activity).encrypt(usuarioCuatrecasas)
        )
        editor.putString(
            "login_nativo_password",
            CryptManager(activity).encrypt(passwordCuatrecasas)
        )
        editor.putBoolean(
            "login_nativo_recordar_credenciales",
            recordarCredenciales != 0
        )
        editor.apply()
    }

    @JavascriptInterface
    fun openVideo(url: String) {
        val i = Intent(activity, CompensaMediaPlayerActivity::class.java)
        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        i.putExtra("VIDEO_URL", url)
        activity.startActivity(i)
    }
}
