/*
 * On click, passes the trimmed username and password fields to the WebView's HttpAuthHandler so
 * the pending authenticated request can proceed.
 */
package app.drawing

import android.content.DialogInterface
import android.webkit.HttpAuthHandler
import android.widget.EditText

class AuthDialogListener(val usernameField: EditText, val passwordField: EditText, val handler: HttpAuthHandler) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        val username = usernameField.text.toString().trim()
        val password = passwordField.text.toString().trim()
        handler.proceed(username, password)
    }
}
