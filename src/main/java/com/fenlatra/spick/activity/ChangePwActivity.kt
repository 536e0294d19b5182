/*
 * Changes the signed-in user's password. Two text watchers keep a label saying whether the new
 * password and its confirmation match. The OK button checks, in order, that the current password
 * is non-empty, the new one is 6 to 10 characters and both new fields agree. It then posts the
 * change to the server. On success it stores the encrypted new password in default shared
 * preferences and closes. On failure it shows a toast chosen from the server's error code.
 */
package com.fenlatra.spick.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import app.api.ApiClient
import app.api.AppUtils
import app.api.AppUtils2
import app.ui.loading.LoadingDialog
import com.fenlatra.spick.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChangePwActivity : AppCompatActivity() {

    override fun onSupportNavigateUp(): Boolean {
        // The up arrow behaves like the back button.
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_change_pw)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.run {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
        }

        // Set after enabling home-as-up so this icon replaces the default one.
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.back_24)

        // Each edit re-reads the confirmation field. Two empty fields compare equal, so the label
        // reads "match" before anything is typed.
        findViewById<EditText>(R.id.pw_edit).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                if (editable != null) {
                    val pw1 = editable.toString()
                    val pw2 = findViewById<EditText>(R.id.pw_edit2).text.toString()
                    if (pw1 != pw2) {
                        findViewById<TextView>(R.id.pw_check_text)
                            .setText(R.string.password_not_match)
                    } else {
                        findViewById<TextView>(R.id.pw_check_text)
                            .setText(R.string.password_match)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // Mirror of the first watcher, so editing either field refreshes the same label.
        findViewById<EditText>(R.id.pw_edit2).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                if (editable != null) {
                    val pw2 = editable.toString()
                    val pw1 = findViewById<EditText>(R.id.pw_edit).text.toString()
                    if (pw1 != pw2) {
                        findViewById<TextView>(R.id.pw_check_text)
                            .setText(R.string.password_not_match)
                    } else {
                        findViewById<TextView>(R.id.pw_check_text)
                            .setText(R.string.password_match)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Each failed check shows its own toast and returns without any network call.
        findViewById<Button>(R.id.ok_button).setOnClickListener {
            val curPw = findViewById<EditText>(R.id.cur_pw_edit).text.toString()
            if (curPw.isEmpty()) {
                AppUtils.showToast(this, R.string.enter_current_password)
                return@setOnClickListener
            }
            val pw1 = findViewById<EditText>(R.id.pw_edit).text.toString()
            if (pw1.isEmpty()) {
                AppUtils.showToast(this, R.string.hint_pw)
                return@setOnClickListener
            }

            // Lengths 6 through 10 inclusive pass; 5 or 11 characters are rejected.
            if (pw1.length < 6 || pw1.length > 10) {
                AppUtils.showToast(this, R.string.join_hint_password)
                return@setOnClickListener
            }

            val pw2 = findViewById<EditText>(R.id.pw_edit2).text.toString()
            // Rechecked here because the live label is only informational and does not block the
            // button.
            if (pw1 != pw2) {
                AppUtils.showToast(this, R.string.password_not_match)
                return@setOnClickListener
            }
            // The loading dialog stays up for the whole request on IO and is dismissed before the
            // response is inspected.
            CoroutineScope(Dispatchers.Main).launch {
                LoadingDialog.instance.show(this@ChangePwActivity)
                val res = withContext(Dispatchers.IO) {
                    // Both passwords are URL-encoded for the form body.
                    ApiClient.instance.postAuthorized("https://api.service.example/v1/member/change-pw",
                        mapOf("cur_pw" to AppUtils.urlEncode(curPw),
                            "pw" to AppUtils.urlEncode(pw1)))
                }
                LoadingDialog.instance.dismiss()

                if (res != null) {
                    if (res.getBoolean("result")) {
                        // The silent re-login on 401 signs in with the stored password.
                        PreferenceManager.getDefaultSharedPreferences(this@ChangePwActivity).edit().putString("pw", AppUtils2.encryptPassword(pw1)).apply()
                        AppUtils.showToast(this@ChangePwActivity, R.string.success_change_password)
                        // Finishing right after the toast returns the user to the previous screen.
                        finish()
                    } else {
                        // the server's code selects the matching error_code_* string resource
                        val errCode = res.getInt("error_code")
                        try {
                            AppUtils.showToast(this@ChangePwActivity,
                                resources.getIdentifier("error_code_$errCode", "string",
                                    packageName))
                        } catch (e: Exception) {
                            // Any exception from the resource lookup or the toast is printed and
                            // swallowed, leaving the screen open.
                            e.printStackTrace()
                        }
                    }
                } else {
                    // A null response means the request itself failed, so the user is asked to try
                    // again.
                    AppUtils.showToast(this@ChangePwActivity, R.string.try_again)
                }
            }
        }
    }
}
