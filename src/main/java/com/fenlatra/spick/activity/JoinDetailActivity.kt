/*
 * The screen pre-checks gender and age from the extras and, when OK is tapped, checks that both
 * groups have a selection. join then posts the member fields on an IO context. On success it
 * writes the session and profile into the default SharedPreferences and starts MainActivity in a
 * fresh task. On failure it shows a toast and stays.
 */
package com.fenlatra.spick.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import app.api.AppUtils
import app.api.AppUtils2
import app.api.HttpRequest
import app.ui.loading.LoadingDialog
import com.fenlatra.spick.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Last sign-up step: gender and age group, then the member is made and logged in. The extras come
 * from JoinActivity (id, nickname, pw, sns "email") or a social login (id, nickname, age, gender,
 * profile_pic, sns, sns_id).
 */
class JoinDetailActivity : AppCompatActivity() {

    /**
     * Up behaves like back.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_join_detail)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
        }
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.arrow_back_dark)

        val genderGroup = findViewById<RadioGroup>(R.id.gender_group)
        val ageGroup = findViewById<RadioGroup>(R.id.age_group)
        // The social profile's values come checked; the buttons' tags hold "F"/"M" and the age groups.
        genderGroup.findViewWithTag<View>(intent.getStringExtra("gender") ?: "")?.let { genderGroup.check(it.id) }
        // A missing age gives 0. An age of 20 checks the button tagged "20"; a value with no
        // matching tag leaves the group unchecked.
        ageGroup.findViewWithTag<View>(intent.getIntExtra("age", 0).toString())?.let { ageGroup.check(it.id) }

        findViewById<Button>(R.id.ok_button).setOnClickListener {
            // Both groups need a selection before join runs.
            if (genderGroup.checkedRadioButtonId == View.NO_ID) {
                AppUtils.showToast(this, R.string.select_gender)
                return@setOnClickListener
            }
            if (ageGroup.checkedRadioButtonId == View.NO_ID) {
                AppUtils.showToast(this, R.string.select_age)
                return@setOnClickListener
            }
            val gender = findViewById<View>(genderGroup.checkedRadioButtonId).tag.toString()
            // The age tag is parsed as an Int, so each age button's tag must be numeric text.
            val age = findViewById<View>(ageGroup.checkedRadioButtonId).tag.toString().toInt()
            join(gender, age)
        }
    }

    private fun join(gender: String, age: Int) {
        // pw is null for a social login, so no password is sent or stored.
        val id = intent.getStringExtra("id") ?: ""
        val pw = intent.getStringExtra("pw")
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        LoadingDialog.instance.show(this)
        // The coroutine runs on Main. The request hops to IO, and everything after it runs on the
        // UI thread.
        CoroutineScope(Dispatchers.Main).launch {
            val json = withContext(Dispatchers.IO) {
                // Free-text fields are URL-encoded. Gender, age, sns, sns_id, adid and the token
                // go as they are. fcm_token comes from the default preferences and may be null.
                HttpRequest().postWithParams("https://api.app.example/v1/member/join", mapOf(
                        "id" to AppUtils.urlEncode(id),
                        "pw" to pw?.let { AppUtils.urlEncode(it) },
                        "nickname" to AppUtils.urlEncode(intent.getStringExtra("nickname") ?: ""),
                        "gender" to gender,
                        "age" to age,
                        "profile_pic" to intent.getStringExtra("profile_pic")?.let { AppUtils.urlEncode(it) },
                        "sns" to intent.getStringExtra("sns"),
                        "sns_id" to intent.getStringExtra("sns_id"),
                        "adid" to AppUtils2.getAdvertisingId(this@JoinDetailActivity),
                        "fcm_token" to prefs.getString("fcm_token", null),
                        "os" to "aos"))?.let { AppUtils.toJsonObject(it) }
            }
            // The dialog closes before any outcome is handled.
            LoadingDialog.instance.dismiss()
            if (json == null) {
                AppUtils.showToast(this@JoinDetailActivity, R.string.try_again)
                return@launch
            }
            if (!json.getBoolean("result")) {
                // error_code n shows the string resource named error_code_n.
                AppUtils.showToast(this@JoinDetailActivity, resources.getIdentifier("error_code_" + json.getInt("error_code"), "string", packageName))
                return@launch
            }
            // Stored as the logins store them, so the silent re-login and MainActivity find the member.
            val data = json.getJSONObject("data")
            // One editor collects every key, and apply() writes them asynchronously.
            prefs.edit().apply {
                putString("access_token", json.getString("token"))
                putString("uuid", data.getString("uuid"))
                putString("id", id)
                // Only an e-mail join has a pw; it is stored after AppUtils2.encryptPassword.
                if (pw != null) putString("pw", AppUtils2.encryptPassword(pw))
                putString("nickname", data.getString("nickname"))
                putString("intro", data.getString("intro"))
                putString("gender", data.getString("gender"))
                putInt("age", data.getInt("age"))
                putInt("style", data.getInt("style"))
                putString("sns", data.getString("sns"))
                putString("sns_id", data.getString("sns_id"))
                // A JSON null pic leaves any stored profile_pic untouched.
                if (!data.isNull("pic")) putString("profile_pic", data.getString("pic"))
                // Time of this login in milliseconds.
                putLong("last_login", System.currentTimeMillis())
            }.apply()
            // NEW_TASK with CLEAR_TASK empties the task, so back from MainActivity does not return
            // to the join screens.
            startActivity(Intent(this@JoinDetailActivity, MainActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK) })
        }
    }
}
