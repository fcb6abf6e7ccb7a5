/*
 * Checks the file upload and download paths of the main screen. An upload starts from the page's
 * file input through the WebChromeClient, which shows a dialog offering camera or images. The
 * chosen item starts an activity for result, and the test feeds that result back through the
 * shadow activity until the page's callback gets Uris or null. A download starts from the
 * WebView's DownloadListener and ends either in a permission request or in a request queued on the
 * system DownloadManager. Engine statics are installed before the activity starts, so that parsing
 * a chooser result works under Robolectric.
 */
package com.talredor.compensa

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import com.talredor.compensa.presentation.screens.main.CompWebActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.standalone.StandAloneContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

/** Upload from a page and download to the device, as CompWebActivity joins them. */
@RunWith(RobolectricTestRunner::class)
class FilesTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: CompWebActivity
    private lateinit var webView: WebView
    private val picked = Uri.parse("content://media/external/images/media/7")

    @Before
    fun startMainScreen() {
        installEngineStatics()
        installPlayServices()
        activity = Robolectric.buildActivity(CompWebActivity::class.java).setup().get()
        webView = activity.findViewById(R.id.main_web_view)!!
    }

    @After
    fun stopKoin() = StandAloneContext.stopKoin()

    /**
     * The WebView engine's parsing of a file chooser's result, which Robolectric's WebView lacks:
     * the picked Uri of an OK result, else null.
     */
    private fun installEngineStatics() {
        val loader = WebViewFactoryProvider::class.java.classLoader
        // Answers only parseFileChooserResult, whose arguments are the result code and the result
        // Intent. An OK result that carries data gives a one-element array with its Uri. A
        // cancelled result, an empty result or any other method gives null.
        val statics = Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, method, args ->
            val data = (args?.getOrNull(1) as Intent?)?.data
            if (method.name == "parseFileChooserResult" && args[0] == Activity.RESULT_OK && data != null) arrayOf(data) else null
        }
        // The provider returns the statics for getStatics and null for every other method, so only
        // that path can be used.
        val provider = Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider::class.java)) { _, method, _ ->
            if (method.name == "getStatics") statics else null
        }
        // WebViewFactory keeps its provider in this static field. Setting it makes
        // FileChooserParams.parseResult reach the proxy instead of loading a real engine.
        ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance", provider)
    }

    /** Opens the page's file input; the callback records what the page is answered. */
    private fun chooseFile(answers: MutableList<Array<Uri>?>): AlertDialog {
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        // onShowFileChooser must return true, which tells the WebView the app will answer the
        // callback itself. The latest alert dialog is then the camera/images choice.
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { answers += it }, params))
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun pick(dialog: AlertDialog, position: Int) {
        // Item clicks reach the dialog's listener through the main looper, so the looper is idled
        // here.
        shadowOf(dialog).clickOnItem(position)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun answer(resultCode: Int, data: Intent?) {
        // Takes and removes the next activity started for result. It then delivers the given
        // result to the request code of that start, which leads to onActivityResult.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
    }

    @Test
    fun uploadFromImagesOrCameraReachesThePage() {
        val fromImages = mutableListOf<Array<Uri>?>()
        val dialog = chooseFile(fromImages)
        // Item 0 is the camera and item 1 the images chooser.
        assertEquals(listOf("Cámara", "Imágenes"), shadowOf(dialog).items.map { it.toString() })
        pick(dialog, 1)
        // peek leaves the started activity queued, so answer() can take it.
        val chooser = shadowOf(activity).peekNextStartedActivityForResult()
        // Request code 2 marks the images chooser, and its wrapped intent carries the accept type
        // from the params.
        assertEquals(2, chooser.requestCode)
        assertEquals("image/*", chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        answer(Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), fromImages.single())

        val cancelled = mutableListOf<Array<Uri>?>()
        pick(chooseFile(cancelled), 1)
        answer(Activity.RESULT_CANCELED, null)
        // A cancelled result still answers the page exactly once, with null.
        assertNull(cancelled.single())

        val fromCamera = mutableListOf<Array<Uri>?>()
        // The camera item checks FEATURE_CAMERA_ANY before it starts the capture intent, which
        // uses request code 1.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        pick(chooseFile(fromCamera), 0)
        val camera = shadowOf(activity).peekNextStartedActivityForResult()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        assertEquals(1, camera.requestCode)
        answer(Activity.RESULT_OK, Intent().setData(picked))
        // fromCamera is only checked after a new chooser has opened. By then it must hold exactly
        // one answer with the picked Uri.
        chooseFile(mutableListOf())
        assertArrayEquals(arrayOf(picked), fromCamera.single())
    }

    @Test
    fun uploadWithoutCameraOrChoiceAnswersNullOnce() {
        val noCamera = mutableListOf<Array<Uri>?>()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false)
        // Without a camera feature, the camera item shows a toast and starts no activity.
        pick(chooseFile(noCamera), 0)
        assertEquals(app.getString(R.string.camera_not_found), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        val dismissed = mutableListOf<Array<Uri>?>()
        // Dismissing the dialog without picking answers the page with null, once.
        chooseFile(dismissed).cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(dismissed.single())
        // The no-camera choice was also answered exactly once, with null.
        assertNull(noCamera.single())

        // A camera result with no page waiting, as after recreation, and the single-file callback.
        activity.startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1)
        // Nothing is asserted for this result beyond it being handled without an exception.
        answer(Activity.RESULT_OK, Intent().setData(picked))
        val single = mutableListOf<Uri?>()
        // This is the app's own DownloadManager from the Koin container, not the android.app one
        // imported above. Setting its single-Uri callback exercises request code 3, whose result
        // arrives as one Uri rather than an array.
        GlobalContext.get().get<com.talredor.compensa.presentation.utils.files.DownloadManager>().mUploadMessage = ValueCallback { single += it }
        activity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT), 3)
        answer(Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(picked), single)
    }

    @Test
    fun downloadIsQueuedWithTheCookieOnlyWithPermission() {
        val url = "https://www.payroll-portal.example/Nomina/Descargar?id=3"
        // Without WRITE_EXTERNAL_STORAGE, the listener shows a toast, asks for exactly that
        // permission and queues nothing.
        shadowOf(webView).downloadListener.onDownloadStart(url, "UA", "attachment; filename=nomina.pdf", "application/pdf", 10)
        assertEquals(app.getString(R.string.download_file_permissions), ShadowToast.getTextOfLatestToast())
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions)
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(0, downloads.requestCount)

        // With the permission granted and a session cookie set for the host, the same call queues
        // a request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        CookieManager.getInstance().setCookie("https://www.payroll-portal.example", "ASP.NET_SessionId=abc")
        shadowOf(webView).downloadListener.onDownloadStart(url, "UA", "attachment; filename=nomina.pdf", "application/pdf", 10)
        assertEquals(app.getString(R.string.downloading_file), ShadowToast.getTextOfLatestToast())
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(Uri.parse(url), request.uri)
        // The request carries the WebView cookies for the URL as a Cookie header, so the download
        // uses the page's session.
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second.contains("ASP.NET_SessionId=abc") })
        // The file name comes from the content disposition: "attachment; filename=nomina.pdf"
        // gives a destination ending in /nomina.pdf.
        assertTrue(request.destination.toString().endsWith("/nomina.pdf"))
    }
}
