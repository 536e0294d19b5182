/*
 * Base WebViewClient for the store browser. Whichever platform callback the WebView calls,
 * subclasses get one URL hook taking a CustomWebView, the URL string and its parsed Uri.
 * SSL-error, HTTP-auth and form-resubmission callbacks become non-cancelable dialogs whose buttons
 * hand the platform handler or messages to small listeners. The load waits until the user answers.
 */
package app.drawing

import android.app.Activity
import android.net.Uri
import android.net.http.SslError
import android.os.Message
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.fenlatra.spick.R
import com.fenlatra.spick.view.CustomWebView
import unnamed.MessageClickListener
import unnamed.SslErrorClickListener

/**
 * WebViewClient of the in-app browser: both platform forms of shouldOverrideUrlLoading go to the
 * one hook that subclasses override, and the SSL-error, HTTP-auth and form-resubmission prompts are
 * asked in dialogs.
 */
open class WebViewClientBase(val activity: Activity) : WebViewClient() {

    /**
     * The default false lets the WebView load every URL itself; a subclass returns true for links
     * it handles. Both overloads cast the view, so this client must only be set on a
     * CustomWebView, or the cast throws ClassCastException.
     */
    open fun shouldOverrideUrlLoading(view: CustomWebView, url: String, uri: Uri): Boolean = false

    @Suppress("OverridingDeprecatedMember")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
        shouldOverrideUrlLoading(view as CustomWebView, url, Uri.parse(url))

    /**
     * The request form passes the Uri it already carries instead of parsing the string again.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        shouldOverrideUrlLoading(view as CustomWebView, request.url.toString(), request.url)

    /**
     * There is no call to super, whose default cancels the load; the dialog's listeners receive
     * the handler instead.
     */
    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        AlertDialog.Builder(activity)
            .setMessage(R.string.store_ssl_error)
            .setPositiveButton(android.R.string.ok, SslErrorClickListener(0, handler))
            .setNegativeButton(android.R.string.cancel, SslErrorClickListener(1, handler))
            .setCancelable(false)
            .show()
    }

    override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
        val usernameField = EditText(activity).apply { setHint(R.string.store_user_name) }
        val passwordField = EditText(activity).apply {
            setHint(R.string.store_password)
            // The class and the variation are combined so the field masks what is typed.
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(usernameField)
            addView(passwordField)
        }
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.store_auth_title, host))
            .setView(layout)
            .setPositiveButton(android.R.string.ok, AuthDialogListener(usernameField, passwordField, handler))
            .setNegativeButton(android.R.string.cancel) { _, _ -> handler.cancel() }
            .setCancelable(false)
            .show()
    }

    override fun onFormResubmission(view: WebView, dontResend: Message, resend: Message) {
        AlertDialog.Builder(activity)
            .setMessage(R.string.store_resend)
            .setPositiveButton(android.R.string.ok, MessageClickListener(1, dontResend, resend))
            .setNegativeButton(android.R.string.cancel, MessageClickListener(0, dontResend, resend))
            .setCancelable(false)
            .show()
    }
}
