/*
 * The Naver SDK singleton is initialised in onCreate with the client values from string resources;
 * the Naver button then starts its login screen. On success a dialog is shown and
 * NaverLoginCoroutine requests the profile on IO. A failure only shows a toast. The other three
 * buttons open their screens and leave this one on the stack.
 */
package com.fenlatra.spick.activity

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import app.api.AppUtils
import app.coordi.task.NaverLoginCoroutine
import app.ui.loading.LoadingDialog
import com.fenlatra.spick.R
import com.nhn.android.naverlogin.OAuthLogin
import com.nhn.android.naverlogin.OAuthLoginHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The other ways in: Naver login (finished by NaverLoginCoroutine), e-mail login, join and forgot
 * password.
 */
class OtherLoginActivity : AppCompatActivity() {
    /**
     * The SDK's shared instance; init in onCreate must run before startOauthLoginActivity.
     */
    val oauthLogin: OAuthLogin = OAuthLogin.getInstance()

    /**
     * Lazy because the context is only usable once the activity exists.
     */
    val prefs: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(this) }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_other_login)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
        }
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.arrow_back_dark)

        // Client id, secret and app name all come from string resources.
        oauthLogin.init(this, getString(R.string.naver_client_id), getString(R.string.naver_client_secret), getString(R.string.app_name))
        findViewById<Button>(R.id.naver_login_button).setOnClickListener {
            oauthLogin.startOauthLoginActivity(this, object : OAuthLoginHandler() {
                override fun run(success: Boolean) {
                    // A failed or cancelled login shows try_again and starts nothing.
                    if (!success) {
                        AppUtils.showToast(this@OtherLoginActivity, R.string.try_again)
                        return
                    }
                    LoadingDialog.instance.show(this@OtherLoginActivity)
                    // The dialog is shown on the calling thread; the profile request then runs on
                    // IO with this activity.
                    CoroutineScope(Dispatchers.IO).launch { NaverLoginCoroutine(this@OtherLoginActivity).requestNaverMe() }
                }
            })
        }
        // E-mail login, join and forgot password are plain launches; this screen stays underneath.
        findViewById<Button>(R.id.email_login_button).setOnClickListener { startActivity(Intent(this, EmailLoginActivity::class.java)) }
        findViewById<Button>(R.id.join_button).setOnClickListener { startActivity(Intent(this, JoinActivity::class.java)) }
        findViewById<Button>(R.id.forgot_button).setOnClickListener { startActivity(Intent(this, ForgotActivity::class.java)) }
    }
}
