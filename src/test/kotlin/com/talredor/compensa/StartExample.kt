/*
 * Queries the package manager for the activity that answers a launcher intent, builds it under
 * Robolectric and prints what it shows after create and again after start and resume. Create runs
 * alone first, so the printed URL and any decrypted dataapp value come from create.
 */
package com.talredor.compensa

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import com.talredor.compensa.domain.security.CryptManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The start (README): does the Android system's part, finding the launcher activity in the app's
 * manifest and driving it through create, start and resume, then prints what a person would see.
 * The test command does not run it.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // first() throws NoSuchElementException when no activity answers the launcher intent.
        val activityInfo = context.packageManager.queryIntentActivities(launch, 0).first().activityInfo
        println("Launcher activity: ${activityInfo.name}")

        // Class.forName gives Class<*>, so the cast to Class<Activity> is unchecked.
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(activityInfo.name) as Class<Activity>,
            launch.setClassName(activityInfo.packageName, activityInfo.name)).create()
        val activity = controller.get()
        val webView = activity.findViewById<WebView>(R.id.main_web_view)
        val url = shadowOf(webView).lastLoadedUrl
        println("WebView loads: $url")
        // Prints nothing when the URL has no dataapp query parameter.
        Uri.parse(url).getQueryParameter("dataapp")?.let { println("dataapp decrypted: ${CryptManager(activity).decrypt(it)}") }

        controller.start().resume()
        // Reading the WebView's last URL again shows whether start or resume loaded a different
        // page.
        println("Then loads on resume: ${shadowOf(webView).lastLoadedUrl}")
        val loadingBar = activity.findViewById<View>(R.id.loading_bar)!!
        println("Loading bar: ${if (loadingBar.visibility == View.VISIBLE) "shown" else "hidden"}")
        // getLatestAlertDialog is null when no dialog was shown.
        ShadowAlertDialog.getLatestAlertDialog()?.let { println("Dialog: ${shadowOf(it).title}") }
        // Runs the tasks still queued on the main looper.
        shadowOf(activity.mainLooper).idle()
    }
}
