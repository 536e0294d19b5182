/*
 * On the canvas's first layout the editor runs loadItems, which here opens ClosetActivity. Picked
 * outfits come back through onActivityResult, join itemAdapter's list and go, with this activity,
 * to ContentItemJob on an IO coroutine. Each outfit on the canvas is a child view of contentLayout
 * whose tag is its CoordiItem; removal from the list and save both rely on that tag.
 * updateSaveButton enables the save item only while the canvas has children. save reads the views
 * back into coordi, renders the canvas to a bitmap and posts it all; on success the set goes into
 * App's map and back to the caller.
 */
package com.fenlatra.spick.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiClient
import app.api.AppUtils
import app.coordi.task.ContentItemJob
import app.model.CoordiItem
import app.model.CoordiSet
import app.ui.loading.LoadingDialog
import com.bumptech.glide.Glide
import com.fenlatra.spick.App
import com.fenlatra.spick.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.URLEncoder

/**
 * Editor of a coordi set: the outfits picked from the closet lie on a canvas where each can be
 * moved, scaled and rotated; the rendered canvas, the items, the memo and the open flag are sent
 * to the server. The set comes in and goes back under the extras "item" and "data"; the extra
 * "mode" is the last path segment of the save URL ("write" for a new set, "update").
 */
open class CoordiEditActivity : AppCompatActivity() {
    /**
     * The set being edited; save rewrites its items, note and status, and a successful reply sets
     * its setId and name.
     */
    lateinit var coordi: CoordiSet
    /**
     * Any value other than "update" posts no id, so the server gets a set without one.
     */
    private lateinit var mode: String
    /**
     * Its list holds every picked outfit in the order they arrived; tapping a row removes the
     * outfit from the list and the canvas together.
     */
    val itemAdapter = ItemAdapter()
    /**
     * Read only by onPrepareOptionsMenu and set only by updateSaveButton, so the save item starts
     * disabled.
     */
    private var saveEnabled = false
    /**
     * The canvas; lazy because findViewById only works after setContentView. save casts each
     * child's tag to CoordiItem, so every child must carry one.
     */
    private val contentLayout by lazy { findViewById<FrameLayout>(R.id.content_layout) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coordi_edit)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
        }
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_close)
        // A missing "mode" is treated as a new set.
        mode = intent.getStringExtra("mode") ?: "write"
        // Without an "item" extra the rest of setup is skipped: no listeners, no adapter, no
        // layout callback.
        coordi = intent.getParcelableExtra("item") ?: return
        findViewById<TextView>(R.id.date_text).text = coordi.tag
        findViewById<EditText>(R.id.memo_edit).setText(coordi.note)
        // Selection is exclusive between the open and the private button.
        val openLayout = findViewById<LinearLayout>(R.id.open_layout)
        // Status 1 selects the open button; any other value selects the private one.
        findViewById<View>(if (coordi.status == 1) R.id.open_button else R.id.private_button).isSelected = true
        // Each child compares itself by reference with the clicked view, so exactly the tapped
        // child ends up selected.
        for (i in 0 until openLayout.childCount) {
            openLayout.getChildAt(i).setOnClickListener { v ->
                for (j in 0 until openLayout.childCount) openLayout.getChildAt(j).isSelected = (openLayout.getChildAt(j) == v)
            }
        }
        findViewById<RecyclerView>(R.id.item_list).adapter = itemAdapter
        findViewById<View>(R.id.add_button).setOnClickListener { pickOutfits() }
        // The images are sized from the canvas, so they are placed once it has been laid out.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Global layout fires on every layout pass, so the listener removes itself first
                // and loadItems runs once.
                contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                loadItems()
            }
        })
    }

    /** A new set starts with the closet open for picking. */
    open fun loadItems() {
        pickOutfits()
    }

    private fun pickOutfits() {
        // Request code 1 is the one onActivityResult looks for.
        startActivityForResult(Intent(this, ClosetActivity::class.java), 1)
    }

    /** Saving needs at least one outfit on the canvas. */
    fun updateSaveButton() {
        saveEnabled = contentLayout.childCount > 0
        // invalidateOptionsMenu makes onPrepareOptionsMenu run again, so the save item picks up
        // the new flag.
        invalidateOptionsMenu()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other request or a cancelled pick falls through to super.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            val items = data?.getParcelableArrayListExtra<CoordiItem>("data")
            // A null intent or an empty pick adds nothing and starts no job.
            if (!items.isNullOrEmpty()) {
                itemAdapter.items.addAll(items)
                itemAdapter.notifyDataSetChanged()
                findViewById<ProgressBar>(R.id.loading_view).visibility = View.VISIBLE
                // Only the newly picked items go to the job, not the whole list.
                CoroutineScope(Dispatchers.IO).launch { ContentItemJob(this@CoordiEditActivity, items).run() }
            }
            // Every OK result for request 1 is consumed here, even an empty one.
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.coordi_save, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The safe call skips the step if the inflated menu has no save item.
        menu.findItem(R.id.action_save)?.isEnabled = saveEnabled
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The close icon in the toolbar acts like back, so leaving this way sets no result.
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_save) {
            save()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun save() {
        // The items take the place, scale and rotation of their views, in drawing order.
        coordi.coordiItems.clear()
        for (i in 0 until contentLayout.childCount) {
            val view = contentLayout.getChildAt(i)
            (view.tag as CoordiItem).apply {
                // Translation is the offset in pixels from where the view was laid out.
                posX = view.translationX
                posY = view.translationY
                scaleX = view.scaleX
                scaleY = view.rotation
                coordi.coordiItems.add(this)
            }
        }
        coordi.note = findViewById<EditText>(R.id.memo_edit).text.toString()
        // 1 for open and 0 for private, matching how onCreate reads status.
        coordi.status = if (findViewById<View>(R.id.open_button).isSelected) 1 else 0
        // The canvas is drawn into the bitmap here on the main thread. Only compression and the
        // request run on IO.
        val bitmap = Bitmap.createBitmap(contentLayout.width, contentLayout.height, Bitmap.Config.ARGB_8888)
        contentLayout.draw(Canvas(bitmap))
        // Every outcome inside withContext dismisses this dialog.
        LoadingDialog.instance.show(this)
        CoroutineScope(Dispatchers.IO).launch {
            val stream = ByteArrayOutputStream()
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            // Form-encoded body. Base64 with NO_WRAP has no line breaks, but its '+', '/' and '='
            // are URL-encoded so the form cannot misread them.
            val body = StringBuilder("sdate=${coordi.tag}&open=${coordi.status}")
                .append("&content=").append(AppUtils.urlEncode(coordi.note))
                .append("&pic=").append(URLEncoder.encode(Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP), "utf-8"))
            // Only an update names the set to overwrite.
            if (mode == "update") body.append("&id=${coordi.setId}")
            for (item in coordi.coordiItems)
                // Each outfit appends one value to every array, so index i of x[], y[], scale[]
                // and rotation[] describes the same outfit. Two outfits give two groups.
                body.append("&outfit_id[]=${item.quantity}&x[]=${item.posX}&y[]=${item.posY}&scale[]=${item.scaleX}&rotation[]=${item.scaleY}")
            val response: JSONObject? = ApiClient.instance.postBodyAuthorized("https://api.closet.example/v1/coordi/$mode", body.toString())
            withContext(Dispatchers.Main) {
                LoadingDialog.instance.dismiss()
                // No response means the save failed: a try-again toast, and the screen stays open.
                if (response == null) {
                    AppUtils.showToast(this@CoordiEditActivity, R.string.try_again)
                    return@withContext
                }
                try {
                    // The server's id and pic replace setId and name, so a new set leaves with the
                    // id it was given.
                    if (response.getBoolean("result")) {
                        coordi.setId = response.getInt("id")
                        coordi.name = response.getString("pic")
                        // The calendar and the feed read the sets by their date tag.
                        App.getInstance().coordiSets[coordi.tag!!] = coordi
                        // The caller receives the updated set under "data".
                        setResult(Activity.RESULT_OK, Intent().putExtra("data", coordi))
                        finish()
                    } else {
                        // error_code n selects the string resource error_code_n, so 3 shows
                        // error_code_3. This inner catch covers a reply without error_code.
                        try {
                            AppUtils.showToast(this@CoordiEditActivity,
                                resources.getIdentifier("error_code_${response.getInt("error_code")}", "string", packageName))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                } catch (e: Exception) {
                    // The outer catch covers a reply missing result, id or pic; the dialog is
                    // already gone and the screen stays.
                    e.printStackTrace()
                }
            }
        }
    }

    /** The outfits of the set; tapping one takes it off the set. */
    inner class ItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Shared with the outer activity, which appends picks and notifies.
         */
        val items = ArrayList<CoordiItem>()

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_coordi, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            val imageView = holder.itemView.findViewById<ImageView>(R.id.image_view)
            // Glide loads the row's image from item.sku into the row.
            Glide.with(imageView).load(item.sku).into(imageView)
            holder.itemView.setOnClickListener {
                // The row leaves the list first. Then the first canvas view whose tag is this same
                // instance (===) is removed, and the save item is re-checked.
                items.remove(item)
                notifyDataSetChanged()
                for (i in 0 until contentLayout.childCount)
                    if (contentLayout.getChildAt(i).tag === item) {
                        contentLayout.removeViewAt(i)
                        break
                    }
                updateSaveButton()
            }
        }
    }
}
