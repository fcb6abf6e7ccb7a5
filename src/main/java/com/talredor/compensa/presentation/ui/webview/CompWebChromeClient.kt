/*
 * Answers the web page's file-input requests by handing the WebView's result callback to the
 * shared DownloadManager, which then opens its chooser from the activity.
 */
package com.talredor.compensa.presentation.ui.webview

import android.app.Activity
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.talredor.compensa.presentation.utils.files.DownloadManager

/**
 * Cliente para la gestion de peticiones de subidas de ficheros.
 */
class CompWebChromeClient(
    private val activity: Activity,
    private val downloadManager: DownloadManager
) : WebChromeClient() {
    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // The three calls run in a fixed order: reset the messages, store the callback, launch the
        // chooser. Returning true tells WebView that this client will deliver the selection
        // through filePathCallback, which downloadManager now holds.
        downloadManager.resetMessages()
        downloadManager.mUploadMessageArr = filePathCallback
        downloadManager.downloadFormChooser(activity)
        return true
    }
}
