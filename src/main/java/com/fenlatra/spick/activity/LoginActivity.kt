/*
 * The session callback is registered with Kakao's current session in onCreate and removed in
 * onDestroy. The Kakao button opens the session; the result never comes back to the button but to
 * SessionCallback. Once the session opens, SessionCallback fetches the profile and hands it to
 * LoginSessionTask on IO. The other button just opens OtherLoginActivity.
 */
package com.fenlatra.spick.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.api.AppUtils
import app.coordi.task.LoginSessionTask
import app.ui.loading.LoadingDialog
import com.fenlatra.spick.R
import com.kakao.auth.AuthType
import com.kakao.auth.ISessionCallback
import com.kakao.auth.Session
import com.kakao.network.ErrorResult
import com.kakao.usermgmt.UserManagement
import com.kakao.usermgmt.callback.MeV2ResponseCallback
import com.kakao.usermgmt.response.MeV2Response
import com.kakao.usermgmt.response.model.Gender
import com.kakao.util.exception.KakaoException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Login screen: Kakao login here; Naver, e-mail login, join and forgot password on OtherLoginActivity.
 */
class LoginActivity : AppCompatActivity() {
    /**
     * The same instance must be passed to addCallback and removeCallback; lazy lets it take this
     * activity as its context.
     */
    private val sessionCallback by lazy { SessionCallback(this) }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
        }
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_close_primary)

        // Removed again in onDestroy, so the shared session keeps no callback for a finished
        // activity.
        Session.getCurrentSession().addCallback(sessionCallback)
        findViewById<Button>(R.id.kakao_login_button).setOnClickListener {
            // The outcome arrives through sessionCallback's onSessionOpened or
            // onSessionOpenFailed.
            Session.getCurrentSession().open(AuthType.KAKAO_LOGIN_ALL, this)
        }
        findViewById<Button>(R.id.other_login_button).setOnClickListener {
            startActivity(Intent(this, OtherLoginActivity::class.java))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Done after super; the callback must not outlive this screen.
        Session.getCurrentSession().removeCallback(sessionCallback)
    }

    /**
     * Asks Kakao for the signed-in profile and hands it to LoginSessionTask. Age is the lower bound
     * of Kakao's range ("20~29" gives 20), gender "F" or "M".
     */
    class SessionCallback(val context: Context) : ISessionCallback {
        /**
         * Runs when the session opens; the profile request is asynchronous.
         */
        override fun onSessionOpened() {
            UserManagement.getInstance().me(object : MeV2ResponseCallback() {
                override fun onSessionClosed(errorResult: ErrorResult) {
                    // A closed session shows Kakao's error message.
                    AppUtils.showToast(context, errorResult.errorMessage)
                }

                override fun onSuccess(result: MeV2Response) {
                    val account = result.kakaoAccount
                    // A missing account, missing range or non-numeric text gives 0.
                    val age = account?.ageRange?.value?.substringBefore("~")?.toIntOrNull() ?: 0
                    // Gender not given or unknown becomes null.
                    val gender = when (account?.gender) {
                        Gender.FEMALE -> "F"
                        Gender.MALE -> "M"
                        else -> null
                    }
                    // The Kakao e-mail is preferred; without it the numeric Kakao id is used as
                    // text.
                    val userId = account?.email ?: result.id.toString()
                    // The dialog is shown on the calling thread; the login task then runs on IO.
                    LoadingDialog.instance.show(context)
                    CoroutineScope(Dispatchers.IO).launch {
                        LoginSessionTask(this@SessionCallback, userId, result.nickname, age, gender, result).run()
                    }
                }
            })
        }

        override fun onSessionOpenFailed(exception: KakaoException) {
            // A null exception message falls back to try_again.
            AppUtils.showToast(context, exception.message ?: context.getString(R.string.try_again))
        }
    }
}
