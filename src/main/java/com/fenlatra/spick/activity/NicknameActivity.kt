/*
 * Lets the user pick a nickname during sign-up and checks on the server whether it is free. A text
 * watcher sends a check for each edit that is within length limits. The result is stored in the
 * selected state of the check label. The OK button reads only that flag. When it is set, it
 * forwards every sign-up extra received, plus the trimmed nickname, to the detail screen.
 */
package com.fenlatra.spick.activity

import app.api.AppUtils
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.fenlatra.spick.R
import app.api.HttpRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Collections

class NicknameActivity : AppCompatActivity() {

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nickname)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
        }

        // These extras are passed on unchanged; age falls back to 0 when it is missing.
        val id = intent.getStringExtra("id")
        val nickname = intent.getStringExtra("nickname")
        val age = intent.getIntExtra("age", 0)
        val gender = intent.getStringExtra("gender")
        val profilePic = intent.getStringExtra("profile_pic")
        val sns = intent.getStringExtra("sns")
        val snsId = intent.getStringExtra("sns_id")

        // The text is set before the watcher is attached, so a prefilled nickname is never
        // checked. The flag stays unset until the user edits the field.
        findViewById<EditText>(R.id.nickname_edit).setText(nickname)
        findViewById<TextView>(R.id.nickname_check_text).isSelected = false

        findViewById<EditText>(R.id.nickname_edit).addTextChangedListener(NicknameTextWatcher(this))

        findViewById<Button>(R.id.ok_button).setOnClickListener {
            // The label's selected state serves as the "nickname available" flag.
            if (findViewById<TextView>(R.id.nickname_check_text).isSelected.not()) {
                // 사용 가능한 닉네임으로 변경 필요
                AppUtils.showToast(this, R.string.nickname_check)
            } else {
                startActivity(
                    Intent(this, JoinDetailActivity::class.java).apply {
                        putExtra("id", id)
                        // The value is trimmed the same way as in the watcher, so the forwarded
                        // nickname is the one that was checked.
                        putExtra("nickname", findViewById<EditText>(R.id.nickname_edit).text.toString().trim())
                        putExtra("age", age)
                        putExtra("gender", gender)
                        putExtra("profile_pic", profilePic)
                        putExtra("sns", sns)
                        putExtra("sns_id", snsId)
                    }
                )
            }
        }
    }

    /**
     * Keeps a reference to the activity so it can find and update the check label.
     */
    class NicknameTextWatcher(val activity: NicknameActivity) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }

        override fun afterTextChanged(editable: Editable?) {
            val name = editable?.toString()?.trim()

            // The trimmed length must be between 2 and 10. For example, " a " trims to "a", which
            // has length 1, so it is marked unavailable with no request sent.
            if (name == null || name.isEmpty() || name.length < 2 || name.length > 10) {
                activity.findViewById<TextView>(R.id.nickname_check_text).text = activity.getString(R.string.not_available)
                activity.findViewById<TextView>(R.id.nickname_check_text).isSelected = false
                return
            }

            // Each qualifying edit starts its own request. The label ends up showing whichever
            // response finishes last.
            CoroutineScope(Dispatchers.Main).launch {
                // 중복검사
                val json = withContext(Dispatchers.IO) {
                    val httpRequest = HttpRequest()
                    // The only parameter is the URL-encoded nickname.
                    val params = Collections.singletonMap("nickname", AppUtils.urlEncode(name))
                    // A null response gives a null result, which leaves the label as it was.
                    return@withContext httpRequest.getWithParams("https://api.app.example/v1/member/nickname-check", params)
                        ?.let { AppUtils.toJsonObject(it) }
                }

                if (json != null) {
                    try {
                        // A true "result" means the nickname is free. A missing or non-boolean
                        // field throws, and the catch leaves the label unchanged.
                        if (json.getBoolean("result")) {
                            activity.findViewById<TextView>(R.id.nickname_check_text).text =
                                activity.getString(R.string.available_use)
                            activity.findViewById<TextView>(R.id.nickname_check_text).isSelected =
                                true
                        } else {
                            activity.findViewById<TextView>(R.id.nickname_check_text).text =
                                activity.getString(R.string.not_available)
                            activity.findViewById<TextView>(R.id.nickname_check_text).isSelected =
                                false
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }
}
