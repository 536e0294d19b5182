/*
 * Handles the start of membership withdrawal: the user picks a reason, agrees to the terms, and
 * the account is then closed directly or handed to a password step. The OK handler checks in turn
 * that a reason is chosen, the agreement box is ticked, and the resulting reason text is not
 * empty. If the stored "sns" value is set and is not "email", a bottom confirm dialog runs the
 * withdrawal request here. Otherwise the reason is passed to WithdrawalConfirmActivity. On
 * success, stored session preferences and the App's cached data are cleared and MainActivity is
 * restarted in a fresh task.
 */
package com.fenlatra.spick.activity

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.View
import android.widget.RadioButton
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import app.account.ui.BottomConfirmDialog
import app.api.AppUtils
import app.api.ApiClient
import app.ui.loading.LoadingDialog
import com.nhn.android.naverlogin.OAuthLogin
import com.fenlatra.spick.App
import com.fenlatra.spick.R
import com.kakao.usermgmt.UserManagement
import kotlinx.android.synthetic.main.activity_withdrawal.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WithdrawalActivity : AppCompatActivity() {
    /**
     * Read lazily because the Activity context is not ready until onCreate; it is the same default
     * preferences file that the login data was saved into.
     */
    private val prefs: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(this) }

    override fun onSupportNavigateUp(): Boolean {
        return super.onSupportNavigateUp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdrawal)

        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
        }

        toolbar.setNavigationIcon(R.drawable.btn_back)

        // The flags overload of fromHtml exists only from API 24 (N); older devices fall back to
        // the single-argument form.
        msg_text.text = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            Html.fromHtml(getString(R.string.withdrawal_msg), Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(getString(R.string.withdrawal_msg))
        }

        // Only radio_button3 allows a typed reason, so the text field is enabled, and focused,
        // just while that option is checked, and it loses focus otherwise.
        radio_group.setOnCheckedChangeListener { _, checkedId ->
            reason_edit.isEnabled = checkedId == R.id.radio_button3
            if (reason_edit.isEnabled) {
                reason_edit.requestFocus()
            } else {
                reason_edit.clearFocus()
            }
        }

        // Shows the live character count of the typed reason beside the field.
        reason_edit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                reason_count_text.text = s?.length.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })

        cancel_button.setOnClickListener {
            finish()
        }

        ok_button.setOnClickListener {
            // NO_ID means no button in the group is checked.
            if (radio_group.checkedRadioButtonId == View.NO_ID) {
                AppUtils.showToast(this, R.string.select_membership_withdrawal)
                return@setOnClickListener
            }

            if (!withdrawal_check.isChecked) {
                AppUtils.showToast(this, R.string.agree_membership_withdrawal)
                return@setOnClickListener
            }

            // A preset option sends its own label as the reason, while radio_button3 sends the
            // trimmed typed text. For example, "  too slow " becomes "too slow", and input of only
            // spaces becomes empty and is rejected below.
            val reason = if (radio_group.checkedRadioButtonId != R.id.radio_button3) {
                findViewById<RadioButton>(radio_group.checkedRadioButtonId).text
            } else {
                reason_edit.text.toString().trim()
            }.toString()

            if (reason.isEmpty()) {
                AppUtils.showToast(this, R.string.fill_reason)
                return@setOnClickListener
            }

            // The login type decides the route. Social accounts confirm in a dialog and send
            // sns_id, while "email" or a missing value goes to the password screen.
            val sns = prefs.getString("sns", null)
            if (!sns.isNullOrEmpty() && sns != "email") {
                BottomConfirmDialog(object : BottomConfirmDialog.OnOkListener {
                    override fun onOk() {
                        // Starts on the main thread so the loading dialog and toasts touch views
                        // safely; only the block inside withContext(IO) runs off the main thread.
                        CoroutineScope(Dispatchers.Main).launch {
                            LoadingDialog.instance.show(this@WithdrawalActivity)

                            // The SDK logouts and the POST run on the IO dispatcher, and resp is
                            // whatever postAuthorized returns, where null means no usable
                            // response.
                            val resp = withContext(Dispatchers.IO) {
                                // Logs out of the Kakao SDK
                                UserManagement.getInstance().requestLogout(null)
                                OAuthLogin.getInstance().logout(this@WithdrawalActivity)
                                // The reason is URL-encoded before sending, and sns_id is read
                                // from preferences and may be null.
                                val sns_id = prefs.getString("sns_id", null)
                                val map = mapOf(
                                    "reason" to AppUtils.urlEncode(reason),
                                    "sns" to sns,
                                    "sns_id" to sns_id
                                )
                                ApiClient.instance.postAuthorized("https://api.app.example/v1/member/withdrawal", map)
                            }

                            // The dialog is dismissed before any branch runs, so it closes on
                            // success, on a server error and on a null response.
                            LoadingDialog.instance.dismiss()

                            if (resp != null) {
                                if (resp.getBoolean("result")) {
                                    AppUtils.showToast(this@WithdrawalActivity, R.string.membership_withdrawa_message)

                                    // Each session key is overwritten with null or 0, and apply()
                                    // saves asynchronously, so later reads in this process already
                                    // see the cleared values.
                                    val editor = prefs.edit()
                                    editor.putString("access_token", null)
                                    editor.putString("uuid", null)
                                    editor.putString("id", null)
                                    editor.putString("nickname", null)
                                    editor.putString("intro", null)
                                    editor.putString("gender", null)
                                    editor.putInt("age", 0)
                                    editor.putInt("style", 0)
                                    editor.putString("sns", null)
                                    editor.putString("sns_id", null)
                                    editor.putString("profile_pic", null)
                                    editor.putLong("last_login", 0)
                                    editor.putInt("push_count", 0)
                                    editor.apply()
                                    // The in-memory caches on App are emptied and loadStarted is
                                    // reset, so data is fetched again for the next session.
                                    val app = application as App
                                    app.categories.clear()
                                    app.coordiSets.clear()
                                    app.loadStarted = false

                                    // NEW_TASK together with CLEAR_TASK replaces the whole back
                                    // stack, so Back cannot return to the withdrawal screens.
                                    Intent(this@WithdrawalActivity, MainActivity::class.java).apply {
                                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                        startActivity(this)
                                    }
                                } else {
                                    // Server errors map to string resources named error_code_<n>.
                                    // getIdentifier returns 0 when no such resource exists, and
                                    // any exception from the lookup or the toast is caught and
                                    // printed.
                                    val error_code = resp.getInt("error_code")
                                    try {
                                        AppUtils.showToast(this@WithdrawalActivity, resources.getIdentifier("error_code_$error_code", "string", packageName))
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            } else {
                                AppUtils.showToast(this@WithdrawalActivity, R.string.try_again)
                            }
                        }
                    }
                }, getString(R.string.want_to_leave)).show(supportFragmentManager, "leave")
            } else {
                // Only the reason goes forward; the password screen sends it together with the
                // password.
                Intent(this, WithdrawalConfirmActivity::class.java).apply {
                    putExtra("reason", reason)
                    startActivity(this)
                }
            }
        }
    }
}
