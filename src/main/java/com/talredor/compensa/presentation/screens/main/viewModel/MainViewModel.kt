/*
 * Builds the login URL the app opens. Device brand and model and the push token from
 * CompNotificationManager go into a query string, which is passed through cryptManager.encrypt and
 * carried as one dataapp parameter. userAuthorized is a plain flag held for callers.
 */
package com.talredor.compensa.presentation.screens.main.viewModel

import android.os.Build
import androidx.lifecycle.ViewModel
import com.talredor.compensa.domain.security.CryptManager
import com.talredor.compensa.presentation.base.constants.GlobalConstants
import com.talredor.compensa.presentation.utils.notifications.CompNotificationManager
import java.net.URLEncoder

class MainViewModel (private val cryptManager: CryptManager) : ViewModel(){

    //Keeps track of user's authorization
    var userAuthorized: Boolean = false

    //Adds the default query parameters to the URL
    fun generateURLWithPushToken(): String = generateURLWithPushTokenEncrypt()

    private fun generateURLWithPushTokenEncrypt(): String{
        val device = Build.BRAND
        val model = Build.MODEL
        // Spaces become underscores so brand and model stay one query value; for example, brand
        // "Foo" and model "Bar X" give PM=FooBar_X.
        val infoAddQuery = "PP=1&PTk=2&AppTk=" + CompNotificationManager.token + "&PM=" + "$device$model".replace(" ", "_") + "&AppV=2.3.8"
        val data = cryptManager.encrypt(infoAddQuery)
        // The encrypted text is URL-encoded as UTF-8 so that its characters travel as the single
        // dataapp value.
        return GlobalConstants.loginPath + "?app=1&logo=2&dataapp=" + URLEncoder.encode(data, "UTF-8")
    }

    private fun generateURLWithPushTokenNoEncrypt(): String{
        val device = Build.BRAND
        val model = Build.MODEL
        val infoAddQuery = "PP=1&PTk=2&AppTk=" + CompNotificationManager.token + "&PM=" + "$device$model".replace(" ", "_") + "&AppV=2.3.8"
        return GlobalConstants.loginPath + "?app=1&logo=2&" + infoAddQuery
    }
}
