/*
 * Lets the user pick one inquiry type from a grid, write up to 500 characters and post both to the
 * server when the done menu item is tapped. onCreate makes clicking one grid child mark only that
 * child as selected, and keeps a live character count. onOptionsItemSelected later reads the
 * selected flag back from the same grid children, so that flag is the only record of the chosen
 * type. The request runs on the IO dispatcher while the loading dialog is shown, and the activity
 * finishes only when the response reports success.
 */
package com.fenlatra.spick.activity

import app.api.AppUtils
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.gridlayout.widget.GridLayout
import app.api.ApiClient
import app.ui.loading.LoadingDialog
import com.fenlatra.spick.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InquiryActivity : AppCompatActivity() {
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inquery)

        // toolbar 표시
        var toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        var actionBar: ActionBar? = supportActionBar
        actionBar?.setDisplayShowTitleEnabled(false)
        actionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_close_primary)




        //// 문의 종류 선택한 것 처리
        val onClick = View.OnClickListener { view -> // 선택한 것만 true, 나머지는 false
            val layout = findViewById<GridLayout>(R.id.type_layout)
            for (i in 0 until layout.childCount) {
                val child = layout.getChildAt(i)
                // Comparing by identity selects the clicked child and clears every other one, so
                // at most one child is selected at a time.
                child.isSelected = child === view
            }
        }

        val layout: GridLayout = findViewById(R.id.type_layout)
        for (i in 0 until layout.childCount) {
            // Every direct child of the grid gets the same listener, so each child acts as one
            // type option, and its tag later supplies the type value that is sent.
            layout.getChildAt(i).setOnClickListener(onClick)
        }

        // 입력한 글자 수 표시
        val editText = findViewById<EditText>(R.id.edit_text)
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Shows the current length after each edit; for example, typing "hi" shows 2.
                findViewById<TextView>(R.id.count_text).text = "" + s?.length
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.done, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id: Int = item.getItemId()

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_done) {
            // 종류
            val layout = findViewById<GridLayout>(R.id.type_layout)
            var type: String? = null
            for (i in 0 until layout.childCount) {
                val child = layout.getChildAt(i)
                if (child.isSelected) {
                    // The selected child's tag becomes the type; if no child is selected, type
                    // stays null and the check below stops with a toast.
                    type = child.tag.toString()
                }
            }
            if (type == null || type.isEmpty()) {
                AppUtils.showToast(this@InquiryActivity, R.string.select_inquiry)
                return true
            }

            // 내용
            val text = findViewById<EditText>(R.id.edit_text).text.toString()
            if (text.isEmpty()) {
                AppUtils.showToast(this@InquiryActivity, R.string.enter_inquiry)
                return true
            }
            // The limit counts raw characters before urlEncode, so a 500-character question passes
            // even if its encoded form is longer.
            if (text.length > 500) {
                AppUtils.showToast(this@InquiryActivity, R.string.write_than500)
                return true
            }
            // Validation has already finished on the main thread; this coroutine shows the dialog,
            // waits for the network call off the main thread, then dismisses the dialog and shows
            // the outcome back on Main.
            CoroutineScope(Dispatchers.Main).launch {
                LoadingDialog.instance.show(this@InquiryActivity)

                val result = withContext(Dispatchers.IO) {
                    // 요청 파라미터 만들기
                    val params = mapOf("type" to type, "question" to AppUtils.urlEncode(text))
                    val url = "https://api.service.example/v1/board/inquiry-add"
                    ApiClient.instance.postAuthorized(url, params)
                }

                // 로딩 표시 감춤
                LoadingDialog.instance.dismiss()
                // A null result is treated as a failed request, and the screen stays open so the
                // user can try again.
                if (result == null) {
                    AppUtils.showToast(this@InquiryActivity, R.string.try_again)
                } else {
                    try {
                        val resultOk = result.getBoolean("result")
                        if (resultOk) {
                            AppUtils.showToast(this@InquiryActivity, R.string.registered)
                            finish()
                        } else {
                            val errorCode = result.getInt("error_code")
                            try {
                                // The message is looked up by name at runtime: an error_code of 3
                                // looks up the string resource named error_code_3 in this package.
                                val resourceID = resources.getIdentifier("error_code_" + errorCode, "string", packageName)
                                AppUtils.showToast(this@InquiryActivity, resourceID)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
            }
            // Returning true marks the done item as handled, and so do the early returns after
            // each validation toast.
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
