/*
 * Lets the user write a report and sends it to the server, which confirms it or returns an error
 * code. onCreate reads mode, id and feed_id from the launching intent. The done menu item then
 * trims the text and posts it with those values to an endpoint whose last path segment is mode,
 * showing a loading dialog until the response arrives. Success shows a toast and closes the
 * screen; failure shows a message looked up from the error code, and no response shows a retry
 * hint.
 */
package com.fenlatra.spick.activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import app.api.ApiClient
import app.api.AppUtils
import app.ui.loading.LoadingDialog
import com.fenlatra.spick.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReportActivity : AppCompatActivity() {
    /**
     * Callers must pass a mode extra: it is assigned only then, and the submit path reads it.
     */
    lateinit var mode: String
    /**
     * Both stay 0 unless the intent has mode; with mode but no id or feed_id extra, they also
     * default to 0.
     */
    var id = 0
    var feedId = 0

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            R.id.action_done -> {
                findViewById<EditText>(R.id.edit_text).text.trim().toString().let { content ->
                    when {
                        // Text made only of whitespace trims to empty, so it gets the hint toast
                        // and nothing is sent; the tap is still consumed.
                        content.isEmpty() -> {
                            AppUtils.showToast(this, R.string.hint_content)
                        }
                        else -> {
                            // The activity's scope on Main keeps the dialog and toasts on the UI
                            // thread; only the request runs on IO. Leaving the screen cancels it
                            // and dismisses the dialog.
                            lifecycleScope.launch(Dispatchers.Main) {
                                LoadingDialog.instance.show(this@ReportActivity)

                                withContext(Dispatchers.IO) {
                                    // content is URL-encoded before it goes into the parameter
                                    // map.
                                    ApiClient.instance.postAuthorized(
                                        "https://api.service.example/v1/feed/$mode",
                                        mapOf(
                                            "id" to id,
                                            "content" to AppUtils.urlEncode(content),
                                            "feed_id" to feedId
                                        )
                                    )
                                }.let { result ->
                                    LoadingDialog.instance.dismiss()

                                    if (result != null) {
                                        if (result.getBoolean("result")) {
                                            AppUtils.showToast(
                                                this@ReportActivity,
                                                R.string.reported
                                            )

                                            finish()
                                        } else {
                                            // The message resource is found by name: error_code 3
                                            // looks up a string named error_code_3. If none
                                            // exists, getIdentifier returns 0, and any exception
                                            // from showing the toast is caught and printed.
                                            val errorCode = result.getInt("error_code")
                                            try {
                                                AppUtils.showToast(
                                                    this@ReportActivity,
                                                    resources.getIdentifier(
                                                        "error_code_" + errorCode,
                                                        "string",
                                                        packageName
                                                    )
                                                )
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                            }
                                        }
                                    } else {
                                        AppUtils.showToast(this@ReportActivity, R.string.try_again)
                                    }
                                }
                            }.invokeOnCompletion { LoadingDialog.instance.dismiss() }
                        }
                    }
                }

                // Returns true after starting the request or showing the hint, so the done tap is
                // never passed on.
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()

        return super.onSupportNavigateUp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_report)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
        }
        findViewById<Toolbar>(R.id.toolbar).apply {
            setNavigationIcon(R.drawable.ic_arrow_back)
        }

        intent.getStringExtra("mode")?.let { mode ->
            this.mode = mode
            this.id = intent.getIntExtra("id", 0)
            this.feedId = intent.getIntExtra("feed_id", 0)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Adds the done action whose tap onOptionsItemSelected handles; returning true shows the
        // menu.
        menuInflater.inflate(R.menu.done, menu)

        return true
    }
}
