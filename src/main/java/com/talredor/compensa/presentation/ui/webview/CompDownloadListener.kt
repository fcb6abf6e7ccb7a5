package com.talredor.compensa.presentation.ui.webview

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil

import com.talredor.compensa.R
import com.talredor.compensa.presentation.ui.dialog.DialogManager
import com.talredor.compensa.presentation.utils.hardware.PermissionManager

/**
 * Listener para la descarga de ficheros.
 */
class CompDownloadListener(
    private val activity: Activity,
    private val dialogManager: DialogManager,
    private val permissionManager: PermissionManager
) : DownloadListener {
    /**
     * When download needed
     * @param url url of file.
     * @param userAgent agent used for file download request.
     * @param contentDisposition disposition needed for file download request.
     * @param mimetype mimetype needed for file download request.
     * @param contentLength length of file to download.
     */
    override fun onDownloadStart(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimetype: String,
        contentLength: Long
    ) {
        if (haveStoragePermission()) {
            val request = DownloadManager.Request(Uri.parse(url))

            val scheme = Uri.parse(url).scheme
            val host = Uri.parse(url).host
            val cookie = CookieManager.getInstance().getCookie(scheme + "://" + host)

            request.addRequestHeader("Cookie", cookie)
            request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                URLUtil.guessFileName(url, contentDisposition, mimetype)
            )

            val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            try {
                manager.enqueue(request)
                dialogManager.showToast(
                    R.string.downloading_file
                )
            } catch (_: Exception) {
            }
        } else {
            dialogManager.showToast(
                R.string.download_file_permissions
            )
            permissionManager.requestPermission(
                activity,
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            )
        }
    }

    /**
     * Checks if the app has permission to write to device storage
     * if it has, returns true else false.
     * @return true when have storage permission, otherwise false.
     */
    private fun haveStoragePermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionManager.havePermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        } else {
            false
        }
    }
}
