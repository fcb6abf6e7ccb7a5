package com.talredor.compensa.presentation.ui.dialog

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.Toast
import com.talredor.compensa.presentation.base.constants.IconManager

class DialogManager (private val context: Context) {


    //region HELPER FUNCTIONS

    /**
     * @param message Int: Resource of the string
     *
     * @fun Displays a long Toast Message.
     */

    fun showToast(message: Int = 0) =
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()

    /**
     * @param title Int: Resource of the string for the title
     * @param message Int: Resource of the string for the message
     * @param positiveButtonText Int: Resource of the string for the text of the positive button
     * @param positiveButtonCallback: Function that will get called when the positive button is
     * clicked.
     *
     * @fun Displays a standard dialog with title, message, and one button.
     */

    fun showDialog(
            title: Int = 0,
            message: Int = 0,
            positiveButtonText: Int = 0,
            positiveButtonCallback: () -> Unit = { }) {

        AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(positiveButtonText) {dialog, which ->
                    positiveButtonCallback()
                }
                .setIcon(IconManager.getMainIconResource()).show()
    }

    /**
     * @param title String: String for the title
     * @param message String
     * @param positiveButtonText Int: Resource of the string for the text of the positive button
     * @param positiveButtonCallback: Function that will get called when the positive button is
     * clicked.
     *
     * @fun Displays a standard dialog with title, message, and one button.
     */

    fun showDialog(
            title: String = "",
            message: String = "",
            positiveButtonText: Int = 0,
            positiveButtonCallback: () -> Unit = { }) {

        AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(positiveButtonText) {dialog, which ->
                    positiveButtonCallback()
                }
                .setIcon(IconManager.getMainIconResource()).show()
    }

    /**
     * @param title Int: Resource of the string for the title
     * @param message Int: Resource of the string for the message
     * @param positiveButtonText Int: Resource of the string for the text of the positive button
     * @param negativeButtonText Int: Resource of the string for the text of the negative button
     * @param positiveButtonCallback: Function that will get called when the positive button is
     * clicked.
     * @param negativeButtonCallback: Function that will get called when the negative button is
     * clicked.
     *
     * @fun Displays a standard dialog with title, message, and two button.
     */

    fun showAlert(
            title: Int = 0,
            message: Int = 0,
            positiveButtonText: Int = 0,
            negativeButtonText: Int = 0,
            positiveButtonCallback: () -> Unit = {},
            negativeButtonCallback: () -> Unit = { }) {

        AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(positiveButtonText) {dialog, which ->
                    positiveButtonCallback()
                }
                .setNegativeButton(negativeButtonText) { dialog, which ->
                    negativeButtonCallback()
                }
                .setIcon(android.R.drawable.ic_dialog_alert).show()
    }

    /**
     * @param title Int: Resource of the string for the title
     * @param items Array<String>: Array of String with the items to display.
     * @param itemsCallback Function that will get called when an item of the list is selected, if
     * no item is selected the funciton will not be called. It takes the [index] of the
     * selected item as parameter.
     * @param cancelCallback Function that will get called when the operation is canceled.
     *
     * @fun Displays a standard dialog with title and a list of options to select from.
     */

    fun showOptions (
            title: Int = 0,
            items: Array<String> = emptyArray(),
            itemsCallback: (index: Int)-> Unit = { },
            cancelCallback: () -> Unit = {}) {

        AlertDialog.Builder(context).setTitle(title)
                .setItems(items) { di: DialogInterface, i: Int ->
                    di.dismiss()
                    itemsCallback(i)
                }
                .setOnCancelListener { di: DialogInterface ->
                    cancelCallback()
                    di.dismiss()
                }.show()
    }
    //endregion
}
