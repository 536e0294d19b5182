/*
 * Shows one closet outfit passed in the launching intent under "item" and lets the user edit or
 * delete it. Editing opens OutfitEditActivity with request code 1, and when it returns OK with an
 * updated outfit, the screen drops coordi items that refer to it from the app-wide coordi sets and
 * closes. Deleting sends the outfit id to the server on an IO coroutine, then on the main thread
 * removes the outfit from the app's categories and coordi sets, posts EventBus messages and
 * finishes. Both actions first scan the coordi sets, matching a coordi item's quantity against the
 * outfit id: editing uses the result to decide whether to ask for confirmation, and deleting uses
 * it to pick the warning text.
 */
package com.fenlatra.spick.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import app.account.ui.BottomConfirmDialog
import app.api.ApiClient
import app.api.AppUtils
import app.api.BorderedShapeDrawable
import app.model.ClosetOutfit
import app.model.MessageEvent
import app.ui.loading.LoadingDialog
import com.bumptech.glide.Glide
import com.fenlatra.spick.App
import com.fenlatra.spick.R
import kotlinx.android.synthetic.main.activity_outfit_detail.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import java.text.DecimalFormat
import java.util.Collections

class OutfitDetailActivity : AppCompatActivity() {
    /**
     * Set in onCreate only when the intent carries "item", and replaced in onActivityResult before
     * the coordi cleanup, so that cleanup matches on the returned outfit's id.
     */
    private lateinit var outfit: ClosetOutfit

    public override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Only request code 1 with RESULT_OK is handled here; every other result goes to super.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            intent?.getParcelableExtra<ClosetOutfit>("data")?.let {
                outfit = it
                // Drop coordi items that point at the edited outfit
                var isCoordiChanged = false
                App.getInstance().coordiSets.values.forEach { coordiSet ->
                    coordiSet.coordiItems.find { it.quantity == outfit.id }?.also {
                        // find stops at the first match, so at most one item is removed from each
                        // coordi set.
                        coordiSet.coordiItems.remove(it)
                        isCoordiChanged = true
                    }
                }
                // The code-5 event is posted once, however many sets changed.
                if (isCoordiChanged)
                    EventBus.getDefault().post(MessageEvent(5, null))
            } ?: return
            // Reached only when the "data" extra is present; the `?: return` above leaves this
            // screen open when it is missing.
            finish()
        } else {
            super.onActivityResult(requestCode, resultCode, intent)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_outfit_detail)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
        }
        toolbar.setNavigationIcon(R.drawable.back_24)
        // All setup sits inside this block, so without an "item" extra the layout shows with no
        // click listener and no filled fields.
        intent.getParcelableExtra<ClosetOutfit>("item")?.also {
            outfit = it
            ok_button.setOnClickListener {
                var isCoordiIncluded = false
                // return@forEach only ends the lambda for the current set, so scanning goes on,
                // but the flag stays true once set.
                App.getInstance().coordiSets.values.forEach { coordiSet ->
                    coordiSet.coordiItems.find { it.quantity == outfit.id }?.also {
                        isCoordiIncluded = true
                        return@forEach
                    }
                }
                // Both branches send the same extras with request code 1, so onActivityResult
                // handles the edited result the same way whether or not the confirmation was
                // shown.
                if (isCoordiIncluded)
                    BottomConfirmDialog(object: BottomConfirmDialog.OnOkListener {
                        override fun onOk() {
                            val intent = Intent(this@OutfitDetailActivity, OutfitEditActivity::class.java).apply {
                                putExtra("item", outfit)
                                putExtra("data", outfit.imageUrl)
                                putExtra("mode", "outfit-update")
                            }
                            startActivityForResult(intent, 1)
                        }
                    }, getString(R.string.want_edit_outfit))
                        .show(supportFragmentManager, "edit")
                else {
                    val intent = Intent(this, OutfitEditActivity::class.java).apply {
                        putExtra("item", outfit)
                        putExtra("data", outfit.imageUrl)
                        putExtra("mode", "outfit-update")
                    }
                    startActivityForResult(intent, 1)
                }
            }
            count_text.text = outfit.wearCount.toString()
            Glide.with(image_view).load(outfit.imageUrl).into(image_view)
            // The cost is text. A value such as "1234567" is formatted as "1,234,567" and inserted
            // into won_format, while non-integer text leaves price_text unchanged.
            outfit.cost?.let {
                it.toIntOrNull()?.let {
                    val df = DecimalFormat("#,###,###")
                    price_text.text = getString(R.string.won_format, df.format(it))
                }
            }
            outfit.purchaseDate?.let {
                // Only a value with exactly two hyphens yields three parts, passed in order to
                // purchase_date_format; any other shape leaves date_text untouched.
                it.split("-").let {
                    if (it.size == 3) date_text.text =
                        getString(R.string.purchase_date_format, it[0], it[1], it[2])
                }
            }
            // White gets a bordered circle
            (if (outfit.color == Color.WHITE) BorderedShapeDrawable(OvalShape()) else ShapeDrawable(OvalShape())).apply {
                // The color is applied after the drawable is chosen, so the bordered and the plain
                // circle both get the outfit's color.
                paint.color = outfit.color
                color_view.background = this
            }
            size_text.text = outfit.size
            place_text.text = outfit.purchasePlace
            brand_text.text = outfit.brand
            (application as App).categories.forEach {
                // Every category whose outfitId equals the outfit's categoryId sets the title, so
                // the last match wins, and with no match the title stays as laid out.
                if (it.outfitId == outfit.categoryId) title_text.text = it.title
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_delete) {
            var isCoordiIncluded = false
            App.getInstance().coordiSets.values.forEach { coordiSet ->
                coordiSet.coordiItems.find { it.quantity == outfit.id }?.also {
                    isCoordiIncluded = true
                    return@forEach
                }
            }
            // The dialog wording depends on the scan above: want_delete_outfit when a coordi set
            // refers to the outfit, want_to_delete otherwise.
            BottomConfirmDialog(object: BottomConfirmDialog.OnOkListener {
                override fun onOk() {
                    LoadingDialog.instance.show(this@OutfitDetailActivity)
                    // The request runs on the IO dispatcher, and the loading dialog and all model
                    // and UI changes are switched back to the main thread.
                    CoroutineScope(Dispatchers.IO).launch {
                        val result = ApiClient.instance.postAuthorized("https://api.service.example/v1/closet/outfit-delete", Collections.singletonMap("id", outfit.id))
                        withContext(Dispatchers.Main) {
                            LoadingDialog.instance.dismiss()
                            result?.also {
                                try {
                                    if (it.getBoolean("result")) {
                                        // On success the outfit is removed by id from each
                                        // category (first match per category), coordi items are
                                        // cleaned up as in onActivityResult, and the code-1 event
                                        // is always posted before finishing.
                                        App.getInstance().categories.forEach { categorySet ->
                                            categorySet.outfits.find { it.id == outfit.id }?.also {
                                                categorySet.outfits.remove(it)
                                            }
                                        }
                                        var isCoordiChanged = false
                                        App.getInstance().coordiSets.values.forEach { coordiSet ->
                                            coordiSet.coordiItems.find { it.quantity == outfit.id }?.also {
                                                coordiSet.coordiItems.remove(it)
                                                isCoordiChanged = true
                                            }
                                        }
                                        if (isCoordiChanged)
                                            EventBus.getDefault().post(MessageEvent(5, null))
                                        EventBus.getDefault().post(MessageEvent(1, null))
                                        finish()
                                    } else {
                                        // getIdentifier looks up a string named error_code_<code>
                                        // and returns 0 when none exists; any exception from
                                        // showing it is caught and only printed.
                                        val errorCode = it.getInt("error_code")
                                        try {
                                            AppUtils.showToast(this@OutfitDetailActivity,
                                                    resources.getIdentifier("error_code_$errorCode", "string", packageName))
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                } catch (e: Exception) {
                                    // Any exception while reading the response, such as a missing
                                    // key, is only logged, with no toast to the user.
                                    e.printStackTrace()
                                }
                            } ?: AppUtils.showToast(this@OutfitDetailActivity, R.string.try_again)
                        }
                    }
                }
            }, getString(if (isCoordiIncluded) R.string.want_delete_outfit else R.string.want_to_delete))
                .show(supportFragmentManager, "delete")
            // Returning true consumes the delete action so it is not passed further.
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation goes through the same back handling, which closes this screen.
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflates the menu that contains action_delete, handled in onOptionsItemSelected.
        menuInflater.inflate(R.menu.delete, menu)
        return true
    }
}
