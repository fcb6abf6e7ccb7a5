/*
 * Offers a choice between taking a photo and picking an image file, then starts the matching
 * system activity for a result. The two sources use different request codes, so the result can be
 * routed later. A file-chooser callback may be stored in the public fields from outside.
 * resetMessages is the only path here that answers that callback: it sends null and drops it when
 * the dialog's second handler runs or when no camera is found.
 */
package com.talredor.compensa.presentation.utils.files

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import com.talredor.compensa.R
import com.talredor.compensa.presentation.base.constants.GlobalConstants
import com.talredor.compensa.presentation.ui.dialog.DialogManager

class DownloadManager(private val context: Context, private val dialogManager: DialogManager) {

    /**
     * Once resetMessages has answered this callback it is set to null, so a second reset sends
     * nothing.
     */
    var mUploadMessageArr: ValueCallback<Array<Uri>>? = null
    var mUploadMessage: ValueCallback<Uri>? = null

    fun downloadFormChooser(activity: Activity) {
        val options = arrayOf(
            activity.resources.getString(R.string.download_from_camera),
            activity.resources.getString(R.string.download_from_images)
        )

        // Positions 0 and 1 follow the order of options above, and any other position starts
        // nothing; the second lambda is the handler that clears the waiting callback.
        dialogManager.showOptions(R.string.download_chose_image, options, { position: Int ->
            if (position == 0) downloadFromCamera(activity)
            if (position == 1) downloadFromFiles(activity)
        }, { resetMessages() })
    }

    private fun downloadFromCamera(activity: Activity) {
        if (checkCameraStatus()) {
            val downloadValues = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // The request code marks a camera result, apart from the file picker's, when the
            // result comes back to the activity.
            activity.startActivityForResult(downloadValues, GlobalConstants.TAKE_PICTURE)
        }
    }

    private fun downloadFromFiles(activity: Activity) {
        val filetype = "image/*"

        val downloadValues = Intent(Intent.ACTION_GET_CONTENT)
        downloadValues.addCategory(Intent.CATEGORY_OPENABLE)
        downloadValues.type = filetype

        // createChooser shows the list of apps each time instead of reusing a default picker.
        activity.startActivityForResult(
            Intent.createChooser(
                downloadValues,
                context.resources.getString(R.string.download_chose)
            ), GlobalConstants.INPUT_FILE_REQUEST_CODE
        )
    }

    /**
     * With no camera, the waiting callback gets null before the notice is shown.
     */
    private fun checkCameraStatus() : Boolean {
        // FEATURE_CAMERA_ANY covers front, back and external cameras, so this fails only when the
        // device reports none.
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            resetMessages()
            dialogManager.showToast(R.string.camera_not_found)
            return false
        }
        return true
    }

    /**
     * The callback is answered before it is cleared; clearing it first would drop it without a
     * reply.
     */
    fun resetMessages() {
        notifyError()
        mUploadMessageArr = null
    }

    private fun notifyError() {
        // For a WebView file chooser, a null value means nothing was picked.
        if (mUploadMessageArr != null) {
            mUploadMessageArr!!.onReceiveValue(null)
        }
    }
}
