/*
 * Holds app-wide constants: activity request codes, push payload keys, shared preference file and
 * key names, and web addresses built from one base domain.
 */
package com.talredor.compensa.presentation.base.constants

/**
 * Global project constants class container.
 */
object GlobalConstants {
    /**
     * The request codes 1 to 3 are distinct, so result handlers can tell them apart.
     */
    const val TAKE_PICTURE = 1
    const val INPUT_FILE_REQUEST_CODE = 2
    const val FILE_CHOOSER_RESULT_CODE = 3

    const val FIREBASE_TITLE = "titulo"
    const val FIREBASE_MESSAGE = "mensaje"
    const val FIREBASE_TYPE = "tipo"
    const val CHANNEL_ID = "fcm_default_channel"

    const val SHARED_PREF = "compensa_pref"
    const val SHARED_REMEMBER = "login_nativo_recordar_credenciales"
    const val SHARED_USER = "login_nativo_usuario"
    const val SHARED_PASSWORD = "login_nativo_password"
    const val SHARED_TOKEN = "token_notificaciones_push"
    const val BASE_DOMAIN = "payroll-portal.example"
    /**
     * Changing BASE_DOMAIN also changes this host and every absolute path below.
     */
    const val SAML_BASE_DOMAIN = "saml.$BASE_DOMAIN"

    val EXCEPTIONS_URL = arrayOf(
        "client-a.example", "client-b.example", "microsoftonline.com", "msftauth.net", "live.com",
        "msauthimages.net", "client-c.example", "client-d-pre.example", "client-d.example"
    )

    val EXCEPTIONS_URL_OUT = arrayOf( "&OutAPP" )

    const val PLAY_SERVICES_RESOLUTION_REQUEST = 9000

    const val PATH_LOGIN = "https://www.$BASE_DOMAIN/login.aspx"
    /**
     * Unlike the other paths, this one has no scheme or host, so it needs a base address to
     * resolve against.
     */
    const val PATH_REGISTER_TIME = "registrohorario/index"

    const val PATH_LOGIN_REGISTRO = "https://www.$BASE_DOMAIN/Public/Registro.aspx"
    const val PATH_PRIVACY_POLICY = "https://www.$BASE_DOMAIN/Public/PrivacyPolicy.html"

    const val VIDEO_URL = "VIDEO_URL"


    /**
     * Computed on each access, but it always returns PATH_LOGIN.
     */
    val loginPath: String get() = PATH_LOGIN
}
