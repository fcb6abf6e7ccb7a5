package com.talredor.compensa

import android.net.Uri
import android.os.Build
import android.webkit.WebView
import com.talredor.compensa.domain.security.CryptManager
import com.talredor.compensa.presentation.base.constants.GlobalConstants
import com.talredor.compensa.presentation.screens.main.CompWebActivity
import com.talredor.compensa.presentation.utils.notifications.CompNotificationManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.StandAloneContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @After
    fun stopKoin() = StandAloneContext.stopKoin()

    @Test
    fun startLoadsTheLoginPageWithEncryptedDeviceData() {
        val activity = Robolectric.buildActivity(CompWebActivity::class.java).create().get()

        val url = Uri.parse(shadowOf(activity.findViewById<WebView>(R.id.main_web_view)).lastLoadedUrl)
        assertTrue(url.toString().startsWith(GlobalConstants.PATH_LOGIN + "?app=1&logo=2&dataapp="))
        assertEquals(
            "PP=1&PTk=2&AppTk=${CompNotificationManager.token}&PM=${Build.BRAND}${Build.MODEL}".replace(" ", "_") + "&AppV=2.3.8",
            CryptManager(activity).decrypt(url.getQueryParameter("dataapp")!!)
        )
    }
}
