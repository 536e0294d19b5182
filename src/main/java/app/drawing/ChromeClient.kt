/*
 * Turns a page's JavaScript alert() and confirm() into native dialogs that the user must answer.
 * Each button hands the page's JsResult to a listener, along with a code that tells the buttons
 * apart. Both dialogs are built from the hosting activity, so the client must be made with a live
 * activity.
 */
package app.drawing

import android.app.Activity
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import unnamed.JsResultClickListener

/**
 * WebChromeClient of the in-app browser: a page's alert() and confirm() are shown as dialogs.
 */
open class ChromeClient(val activity: Activity) : WebChromeClient() {

    override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, JsResultClickListener(0, result))
            .setCancelable(false)
            .show()
        // Returning true tells the WebView the dialog is handled here, so the page waits for the
        // JsResult the button listener receives.
        return true
    }

    override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, JsResultClickListener(0, result))
            .setNegativeButton(android.R.string.cancel, JsResultClickListener(1, result))
            .setCancelable(false)
            .show()
        return true
    }
}
