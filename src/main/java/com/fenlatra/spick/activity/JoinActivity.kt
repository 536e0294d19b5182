/*
 * Collects an email, a nickname and a twice-entered password for sign-up, checks them locally, and
 * hands them to JoinDetailActivity as intent extras. Each edit to the email or nickname field is
 * appended to that field's queue. A check starts only if the queue was empty before the append, so
 * a new check is not launched while earlier entries are still waiting. The companion functions
 * start an IdCheckTask or NicknameCheckTask for the queue head. The ok button needs
 * email_check_text and nickname_check_text to be selected, while the password watchers only update
 * a match message.
 */
package com.fenlatra.spick.activity

import app.api.AppUtils
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.coordi.task.IdCheckTask
import app.coordi.task.NicknameCheckTask
import com.fenlatra.spick.R
import java.util.LinkedList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class JoinActivity : AppCompatActivity() {
    // 이메일 체크가 필요한 텍스트 큐
    val emailQueue = LinkedList<String>()

    // 닉네임 체크가 필요한 텍스트 큐
    val nicknameQueue = LinkedList<String>()

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_join)

        // toolbar 표시
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        val actionBar: ActionBar? = supportActionBar
        actionBar?.setDisplayShowTitleEnabled(false)
        actionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_close_primary)

        // 계정 안내 문구 표시
        var textView = findViewById<TextView>(R.id.account_msg_text)
        // The Html.fromHtml overload with a mode flag exists only from API 24 (N); older versions
        // use the single-argument form.
        textView.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(getString(R.string.account_msg), Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(getString(R.string.account_msg))
        }

        // 이메일이 바뀌면 확인 작업 큐에 넣음
        val emailEdit = findViewById<EditText>(R.id.email_edit)
        emailEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // text 변경시마다 가져오면서 null 일때는 처리 안함
                s?.let {
                    val text = s.toString()

                    // queue 에 넣기
                    val isEmpty = emailQueue.isEmpty()
                    emailQueue.add(text)

                    // 큐가 비어있지 않으면 중복 확인 작업 진행 중인 상태.
                    if (isEmpty) {
                        // 맨 앞의 값 가져와서 체크하기
                        checkEmail(this@JoinActivity)
                    }
                }
            }
        })

        // 닉네임이 바뀌면 확인 작업 큐에 넣음
        val nicknameEdit = findViewById<EditText>(R.id.nickname_edit)
        nicknameEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // text 변경시마다 가져오면서 null 일때는 처리 안함
                s?.let {
                    // queue 에 넣기
                    val isEmpty = nicknameQueue.isEmpty()
                    nicknameQueue.add(s.toString())

                    // 큐가 비어있지 않으면 중복 확인 작업 진행 중인 상태.
                    if (isEmpty) {
                        // Same rule as the email field: only an append into an empty nickname
                        // queue starts a check.
                        checkNickname(this@JoinActivity)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // passwordEdit
        val pwEdit = findViewById<EditText>(R.id.pw_edit)
        pwEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // text 변경시마다 가져오면서 null 일때는 처리 안함
                s?.let {
                    val text = s.toString()
                    // Compares with the other field's current text, so the message reflects both
                    // fields whichever one changed last.
                    val pw = findViewById<EditText>(R.id.pw_edit2).text.toString()

                    // 두개가 일치하는지 확인하고 표시
                    val checkText = findViewById<TextView>(R.id.pw_check_text)
                    if (text == pw) {
                        checkText.setText(R.string.password_match)
                    } else {
                        checkText.setText(R.string.password_not_match)
                    }
                }
            }


        })

        // passwordEdit2
        val pwEdit2 = findViewById<EditText>(R.id.pw_edit2)
        pwEdit2.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // text 변경시마다 가져오면서 null 일때는 처리 안함
                s?.let {
                    val text = s.toString()
                    val pw = findViewById<EditText>(R.id.pw_edit).text.toString()

                    // 두개가 일치하는지 확인하고 표시
                    val checkText = findViewById<TextView>(R.id.pw_check_text)
                    if (text == pw) {
                        checkText.setText(R.string.password_match)
                    } else {
                        checkText.setText(R.string.password_not_match)
                    }
                }
            }


        })

        // click
        findViewById<Button>(R.id.ok_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // id 체크
                val email = findViewById<EditText>(R.id.email_edit).text.toString()
                // Only the trimmed value is checked and passed on, so leading and trailing spaces
                // never reach the next screen.
                val id = email.trim()
                if (id.isEmpty()) {
                    AppUtils.showToast(this@JoinActivity, R.string.hint_email)
                    return
                }

                // 이메일 체크
                val emailText = findViewById<TextView>(R.id.email_check_text)
                // Goes on only if email_check_text is selected; nothing in this class sets that
                // flag.
                if (!emailText.isSelected) {
                    AppUtils.showToast(this@JoinActivity, R.string.email_check)
                    return
                }

                // 닉네임
                val nickname = findViewById<EditText>(R.id.nickname_edit).text.toString()
                val nick = nickname.trim()
                if (nick.isEmpty()) {
                    AppUtils.showToast(this@JoinActivity, R.string.nickname_check)
                    return
                }
                // Length is measured after trimming: " a " has length 1 and is rejected, "ab"
                // passes, and 11 characters fail.
                if (nick.length < 2 || nick.length > 10) {
                    AppUtils.showToast(this@JoinActivity, R.string.join_hint_nickname)
                    return
                }
                // 닉네임 체크
                val nicknameText = findViewById<TextView>(R.id.nickname_check_text)
                if (!nicknameText.isSelected) {
                    AppUtils.showToast(this@JoinActivity, R.string.nickname_check)
                    return
                }

                // pw 체크
                var pw = findViewById<EditText>(R.id.pw_edit).text.toString()
                if (pw.isEmpty()) {
                    AppUtils.showToast(this@JoinActivity, R.string.join_hint_password)
                    return
                }
                // Unlike the id and the nickname, the password is not trimmed, so spaces count
                // toward the 6 to 10 character limit.
                if (pw.length < 6 || pw.length > 10) {
                    AppUtils.showToast(this@JoinActivity, R.string.join_hint_password)
                    return
                }
                // pw 체크
                val pw2 = findViewById<EditText>(R.id.pw_edit2).text.toString()
                // Checked again here because the watchers' match message is only shown to the user
                // and does not block submission.
                if (pw != pw2) {
                    AppUtils.showToast(this@JoinActivity, R.string.password_not_match)
                    return
                }

                // 다음 페이지로 넘어가기
                val intent = Intent(this@JoinActivity, JoinDetailActivity::class.java)
                intent.putExtra("id", id)
                intent.putExtra("nickname", nick)
                intent.putExtra("pw", pw)
                // On this path sns is always set to "email".
                intent.putExtra("sns", "email")
                startActivity(intent)
            }
        })
    }

    companion object {
        // email 체크
        fun checkEmail(activity: JoinActivity) {
            // 큐 맨 앞의 값으로 체크 시작
            if (!activity.emailQueue.isEmpty()) {
                // When the queue is empty nothing starts; the watcher calls this only after adding
                // to an empty queue, so from there exactly one item is present.
                val email = activity.emailQueue.first
                // The task runs on the main dispatcher with this activity.
                CoroutineScope(Dispatchers.Main).launch { IdCheckTask(activity, email).execute() }
            }
        }

        // nickname 체크
        fun checkNickname(activity: JoinActivity) {
            // 큐 맨 앞의 값으로 체크 시작
            if (!activity.nicknameQueue.isEmpty()) {
                // Same pattern as checkEmail: reads the head without removing it and starts a
                // NicknameCheckTask for it.
                val nickname = activity.nicknameQueue.first
                CoroutineScope(Dispatchers.Main).launch { NicknameCheckTask(activity, nickname).execute() }
            }
        }
    }

    val emailRegex = "^[_\\.0-9a-zA-Z-]+@([0-9a-zA-Z][0-9a-zA-Z-]+\\.)+[a-zA-Z]{2,6}$".toRegex()
}
