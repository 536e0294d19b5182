/*
 * Loads an image from the launching intent into a ClearMaskView, lets the user rotate, zoom, pan
 * and erase parts of it, then uploads the result as a closet outfit. onCreate wires the toolbar,
 * the six tool buttons, the brush-size seekbar and a gesture handler, and loads the image once the
 * drawing view has been laid out. The save menu item opens OutfitSaveActivity with request code 1;
 * its result comes back to onActivityResult. That method renders the content layout to a bitmap,
 * posts it and the outfit fields off the main thread, and then updates the shared category lists
 * held by App.
 */
package com.fenlatra.spick.activity

import app.api.AppUtils
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.fenlatra.spick.App
import com.fenlatra.spick.R
import app.api.ApiClient
import app.api.ColorConverter
import app.api.ImageResizer
import app.api.TouchGestureHandler
import app.ui.loading.LoadingDialog
import app.drawing.ClearMaskView
import app.model.ClosetOutfit
import app.model.MessageEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

class OutfitEditActivity : AppCompatActivity() {
  //----------- Fields
  private var transformEnabled = false
  /**
   * Set by the rotate, zoom, auto and manual tools but not by undo or redo; with mode, it decides
   * whether the picture is encoded and sent on save.
   */
  private var editing = false
  /**
   * Read from the intent; it picks the request path and whether a successful save inserts a new
   * outfit or replaces an existing one.
   */
  private lateinit var mode: String
  /**
   * Stays uninitialized when the intent has no "item" extra, which is why the save action checks
   * isInitialized.
   */
  private lateinit var outfit: ClosetOutfit
  private lateinit var gestureDetector: TouchGestureHandler
  //----------- Lazies
  private val drawView by lazy { ClearMaskView(this) }
  private val contentLayout by lazy { findViewById<FrameLayout>(R.id.content_layout) }
  private val seekbarLayout by lazy { findViewById<LinearLayout>(R.id.seekbar_layout) }
  private val loadingView by lazy { findViewById<ProgressBar>(R.id.loadingView) }
  private val seekBar by lazy { findViewById<SeekBar>(R.id.seekbar) }
  private val valueTextView by lazy { findViewById<TextView>(R.id.value_text) }
  //-----------
  @SuppressLint("ClickableViewAccessibility")
  override fun onCreate(bundle: Bundle?) {
    super.onCreate(bundle)
    setContentView(R.layout.activity_outfit_edit)
    setSupportActionBar(findViewById(R.id.toolbar))
    val actionBar = this.supportActionBar
    actionBar?.setDisplayShowTitleEnabled(false)
    actionBar?.setDisplayHomeAsUpEnabled(true)
    this.findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.plus)
    this.mode = this.intent.getStringExtra("mode") ?: "outfit-add"
    // Without an outfit the method returns here, after the layout is set but before the drawing
    // view, tool buttons and gestures are attached.
    val outfit = this.intent.getParcelableExtra<ClosetOutfit>("item") ?: return
    this.outfit = outfit
    // Show loading indicator
    this.loadingView.visibility = View.VISIBLE
    // Add drawing view
    this.contentLayout.addView(this.drawView, 0)
    // The image is loaded only after layout because the scaling below needs drawView.width and
    // height, which are zero before the first layout pass.
    this.drawView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
      override fun onGlobalLayout() {
        // Removed first so the load runs once, even though later layout passes would call this
        // listener again.
        this@OutfitEditActivity.drawView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        // On view layout complete, load image
        val data = Uri.parse(this@OutfitEditActivity.intent.getStringExtra("data"))
        Glide.with(this@OutfitEditActivity).asBitmap().load(data).into(object : CustomTarget<Bitmap>() {
          override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
            // Image load complete. Initialize drawing canvas
            val drawView = this@OutfitEditActivity.drawView
            this@OutfitEditActivity.loadingView.visibility = View.GONE
            val colorArray = this@OutfitEditActivity.resources.getStringArray(R.array.colors)
            val colors = ArrayList<Int>()
            for (colorString in colorArray) {
              colors.add(Color.parseColor(colorString))
            }
            // Only the centre pixel is sampled. For a 1000 by 800 bitmap that is pixel (500, 400).
            val pixel = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
            // Find the closest palette color by Euclidean distance in Lab space
            var minDistance = 1000.0
            var minIndex = 0
            for ((index, color) in colors.withIndex()) {
              val r2 = Color.red(color)
              val g2 = Color.green(color)
              val b2 = Color.blue(color)
              val r1 = Color.red(pixel)
              val g1 = Color.green(pixel)
              val b1 = Color.blue(pixel)
              val lab1 = ColorConverter.rgbToLab(r2, g2, b2)
              val lab2 = ColorConverter.rgbToLab(r1, g1, b1)
              // Plain three-dimensional distance between the two Lab triples; only the ordering
              // matters, so the square root does not change which index wins.
              val distance = sqrt(((lab2[0] - lab1[0]).toDouble().pow(2)) + ((lab2[1] - lab1[1]).toDouble().pow(2)) + ((lab2[2] - lab1[2]).toDouble().pow(2)))
              if (minDistance > distance) {
                minDistance = distance
                minIndex = index
              }
            }
            this@OutfitEditActivity.outfit.color = colors[minIndex]
            // ^ Set closest match as default color
            val scaled = ImageResizer.scaleBitmap(bitmap, this@OutfitEditActivity.drawView.width, true)
            // ^ Scale bitmap to the view's width
            drawView.bitmap = scaled
            // Halving the leftover space centres the image. For a 1080 by 1600 view and a 1080 by
            // 1200 scaled image, offsetX is 0 and offsetY is 200.
            drawView.offsetX = ((drawView.width - scaled.width) shr 1).toFloat()
            drawView.offsetY = ((drawView.height - scaled.height) shr 1).toFloat()
            drawView.imageMatrix.setTranslate(drawView.offsetX, drawView.offsetY)
            // ^ Center image on canvas
            drawView.invalidate()
          }

          // Nothing is released here; the loaded bitmap has already been handed on as a scaled
          // copy.
          override fun onLoadCleared(drawable: Drawable?) {}
        })
      }
    })
    // Initialize drawing canvas properties:
    // - Loading indicator
    this.drawView.loadingView = this.loadingView
    // - Undo/redo buttons
    val undoButton = this.findViewById<ImageButton>(R.id.undo_button)
    // Both history buttons start disabled; the undo and redo handlers in ToolButtonListener turn
    // them on and off as the stacks fill and empty.
    undoButton.isEnabled = false
    undoButton.setOnClickListener(ToolButtonListener(0, this))
    val redoButton = this.findViewById<ImageButton>(R.id.redo_button)
    redoButton.isEnabled = false
    redoButton.setOnClickListener(ToolButtonListener(1, this))
    this.drawView.undoButton = undoButton
    // The undo and redo handlers enable and disable the redo button.
    this.drawView.redoButton = redoButton
    // - Tools
    this.findViewById<View>(R.id.rotate_button).setOnClickListener(ToolButtonListener(2, this))
    this.findViewById<View>(R.id.zoom_button).setOnClickListener(ToolButtonListener(3, this))
    this.findViewById<View>(R.id.wand_button).setOnClickListener(ToolButtonListener(4, this))
    this.findViewById<View>(R.id.eraser_button).setOnClickListener(ToolButtonListener(5, this))
    // The same seekbar serves both clear tools; its max and current value are reset by
    // ToolButtonListener each time tool 4 or 5 is picked.
    this.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
      override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Changes set from code, such as the progress written when a tool is selected, are ignored
        // so they do not rebuild the paint or pointer.
        if (bar == null || !fromUser) return
        if (this@OutfitEditActivity.drawView.mode == ClearMaskView.Mode.MANUAL_CLEAR) {
          // A fresh Paint copied from the current one is assigned before the width changes, so the
          // previous Paint object keeps its old stroke width.
          this@OutfitEditActivity.drawView.clearPaint = Paint(this@OutfitEditActivity.drawView.clearPaint)
          // The width is clamped between 5 and the bar's max: progress 2 gives 5, and progress 150
          // with max 200 gives 150.
          this@OutfitEditActivity.drawView.clearPaint.strokeWidth = max(5, min(bar.max, progress)).toFloat()
          this@OutfitEditActivity.drawView.manualPointer?.recycle()
          val drawable = ResourcesCompat.getDrawable(this@OutfitEditActivity.drawView.resources, R.drawable.pointer_clear, null)
          if (drawable != null) {
            val size = this@OutfitEditActivity.drawView.clearPaint.strokeWidth.toInt()
            // The pointer is redrawn from the pointer_clear drawable at the new width, so a
            // 40-pixel stroke gets a 40 by 40 pointer.
            this@OutfitEditActivity.drawView.manualPointer = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            // ^ Pointer bitmap sized to the stroke width
            val canvas = Canvas()
            canvas.setBitmap(this@OutfitEditActivity.drawView.manualPointer)
            drawable.setBounds(0, 0, size, size)
            drawable.draw(canvas)
          }
          this@OutfitEditActivity.drawView.invalidate()
          this@OutfitEditActivity.valueTextView.text = max(5, min(bar.max, progress)).toString()
        } else if (this@OutfitEditActivity.drawView.mode == ClearMaskView.Mode.AUTO_CLEAR) {
          // Not clamped like the manual width; the value stays within 0 to 100 because the auto
          // tool sets the bar's max to 100.
          this@OutfitEditActivity.drawView.brushSize = bar.progress
          this@OutfitEditActivity.valueTextView.text = bar.progress.toString()
        }
      }

      override fun onStartTrackingTouch(bar: SeekBar) {}

      override fun onStopTrackingTouch(bar: SeekBar) {}
    })
    // Hide seekbar layout
    this.seekbarLayout.visibility = View.INVISIBLE
    // Initialize gesture detector (for transform functionality)
    this.gestureDetector = TouchGestureHandler(this, object : TouchGestureHandler.GestureListener {
      override fun onScale(scaleFactor: Float, focusX: Float, focusY: Float) {
        if (!this@OutfitEditActivity.transformEnabled) return
        // The new scale is clamped between 0.2 and 5.0; scaleX 4.0 times a factor of 1.5 gives
        // 6.0, which becomes 5.0. scaleY copies it so the aspect ratio stays fixed.
        val scale = max(0.2f, min(this@OutfitEditActivity.drawView.scaleX * scaleFactor, 5.0f))
        this@OutfitEditActivity.drawView.scaleX = scale
        this@OutfitEditActivity.drawView.scaleY = scale
      }

      override fun onScroll(deltaX: Float, deltaY: Float) {
        // Panning is ignored while a pinch is in progress, so moving two fingers zooms without
        // also dragging the view.
        if (this@OutfitEditActivity.gestureDetector.isScaling || !this@OutfitEditActivity.transformEnabled) return
        this@OutfitEditActivity.drawView.translationX += deltaX
        this@OutfitEditActivity.drawView.translationY += deltaY
      }

      override fun onRotate(degrees: Float) {
        if (!this@OutfitEditActivity.transformEnabled) return
        // The turn of the two fingers is negated and added straight to the rotation in degrees.
        this@OutfitEditActivity.drawView.rotation += -degrees
      }
    })
    // Attach gesture detector on layout touch
    this.contentLayout.setOnTouchListener(object : View.OnTouchListener {
      // Returning true consumes every event, including the first down, so later move events keep
      // arriving and reach the gesture handler.
      override fun onTouch(view: View, event: MotionEvent): Boolean {
        this@OutfitEditActivity.gestureDetector.onTouchEvent(event)
        return true
      }
    })
  }

  override fun onSupportNavigateUp(): Boolean {
    // Up navigation behaves like the back key before the superclass handling runs.
    onBackPressed()
    return super.onSupportNavigateUp()
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      R.id.action_save -> {
        // Without an "item" extra there is no outfit to save.
        if (!this::outfit.isInitialized) return true
        // User requested to save manipulated photo as result, so switch to outfit saving activity
        this.drawView.setMode(ClearMaskView.Mode.NONE)
        val intent = Intent(this, OutfitSaveActivity::class.java)
        intent.putExtra("item", this.outfit)
        // Request code 1 is the only code onActivityResult handles.
        this.startActivityForResult(intent, 1)
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menuInflater.inflate(R.menu.save, menu)
    return true
  }

  /**
   * The tool button that is currently highlighted; each tool from 2 to 5 clears its selected state
   * before highlighting itself.
   */
  private var previousTool: View? = null

  /**
   * toolIndex 0-5 maps to undo, redo, rotate, zoom, auto clear and manual clear. Any other index
   * throws.
   */
  private class ToolButtonListener(private val toolIndex: Int, private val activity: OutfitEditActivity) : View.OnClickListener {
    /**
     * Each stack entry is a Pair. When its second part is non-null, it is a bitmap swapped with
     * the current one, and the current bitmap goes to the other stack as Pair(null, bitmap).
     * Otherwise the entry moves across unchanged.
     */
    override fun onClick(view: View) {
      when (this.toolIndex) {
        1 -> {// REDO
          val drawView = activity.drawView
          if (drawView.redoStack.isEmpty()) return
          val item = drawView.redoStack.pop()
          if (item.second != null) {
            drawView.undoStack.push(Pair(null, drawView.bitmap))
            drawView.bitmap = item.second
          } else {
            drawView.undoStack.push(item)
          }
          // Update buttons
          if (drawView.redoStack.isEmpty()) drawView.redoButton?.isEnabled = false
          drawView.undoButton?.isEnabled = true
          drawView.invalidate()
        }
        0 -> {// UNDO
          val drawView = activity.drawView
          if (drawView.undoStack.isEmpty()) return
          val item = drawView.undoStack.pop()
          if (item.second != null) {
            drawView.redoStack.push(Pair(null, drawView.bitmap))
            drawView.bitmap = item.second
          } else {
            drawView.redoStack.push(item)
          }
          // Update buttons
          if (drawView.undoStack.isEmpty()) drawView.undoButton?.isEnabled = false
          drawView.redoButton?.isEnabled = true
          drawView.invalidate()
        }
        2 -> {// ROTATE
          // Rotation counts as an edit, so a rotated picture is uploaded on save. Four presses add
          // 360 degrees in total.
          activity.editing = true
          activity.previousTool?.isSelected = false
          activity.seekbarLayout.visibility = View.INVISIBLE
          activity.transformEnabled = false
          activity.drawView.setMode(ClearMaskView.Mode.NONE)
          activity.drawView.rotation += 90.0f
          view.isSelected = true
          activity.previousTool = view
        }
        3 -> {// ZOOM
          activity.editing = true
          activity.previousTool?.isSelected = false
          activity.seekbarLayout.visibility = View.INVISIBLE
          // The only tool that enables the pinch, pan and twist gestures handled in onCreate.
          activity.transformEnabled = true
          activity.drawView.setMode(ClearMaskView.Mode.ZOOM)
          view.isSelected = true
          activity.previousTool = view
        }
        4 -> {// AUTO
          activity.editing = true
          activity.previousTool?.isSelected = false
          activity.seekbarLayout.visibility = View.VISIBLE
          activity.transformEnabled = false
          activity.drawView.setMode(ClearMaskView.Mode.AUTO_CLEAR)
          // Update brush size
          activity.seekBar.max = 100
          activity.seekBar.progress = activity.drawView.brushSize
          activity.valueTextView.text = activity.seekBar.progress.toString()
          view.isSelected = true
          activity.previousTool = view
        }
        5 -> {// MANUAL
          activity.editing = true
          activity.previousTool?.isSelected = false
          activity.seekbarLayout.visibility = View.VISIBLE
          activity.transformEnabled = false
          activity.drawView.setMode(ClearMaskView.Mode.MANUAL_CLEAR)
          // Update brush size
          activity.seekBar.max = 200
          activity.seekBar.progress = activity.drawView.clearPaint.strokeWidth.toInt()
          activity.valueTextView.text = activity.seekBar.progress.toString()
          view.isSelected = true
          activity.previousTool = view
        }
        else -> throw NullPointerException()
      }
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    when {
      // Only a successful return from OutfitSaveActivity is handled; every result still reaches
      // the superclass call at the end.
      requestCode == 1 && resultCode == Activity.RESULT_OK -> {
        // Receive outfit from outfit save activity
        if (data == null) return
        val outfit = data.getParcelableExtra<ClosetOutfit>("data") ?: return
        this.outfit = outfit
        // Render the edited content layout into a bitmap for upload
        this.drawView.setMode(ClearMaskView.Mode.NONE) // <-- Leave editing mode
        this.contentLayout.invalidate()
        // The whole content layout is drawn, so the result includes the draw view's rotation,
        // scale and translation as they look on screen, at the layout's pixel size.
        val bitmap = Bitmap.createBitmap(this.contentLayout.width, this.contentLayout.height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
          // The bitmap is cleared to transparent first, so areas not covered by drawn content stay
          // transparent in the PNG.
          drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
          this@OutfitEditActivity.contentLayout.draw(this)
        }
        LoadingDialog.instance.show(this)
        // The encoding and the network call run on the IO dispatcher; UI work and changes to the
        // category lists return to Main below.
        CoroutineScope(Dispatchers.IO).launch {
          // Encode image as base64 only for new or edited outfits
          var base64: String? = null
          // When an existing outfit is saved without using any tool, pic stays null and only the
          // other fields are sent.
          if (this@OutfitEditActivity.mode == "outfit-add" || this@OutfitEditActivity.editing) {
            val byteArrayOutputStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
            // PNG is lossless, so the quality value of 100 has no effect. NO_WRAP keeps the Base64
            // on one line, and URL encoding escapes its '+', '/' and '=' characters for the form
            // body.
            base64 = URLEncoder.encode(Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP), "utf-8")
          }
          // Send request
          val response: JSONObject? = ApiClient.instance.postAuthorized(
            "https://api.wardrobe.example/v1/closet/${this@OutfitEditActivity.mode}",
            mapOf(
              "id" to this@OutfitEditActivity.outfit.id,
              "category_id" to this@OutfitEditActivity.outfit.categoryId,
              "pic" to base64,
              "color" to this@OutfitEditActivity.outfit.color,
              "size" to this@OutfitEditActivity.outfit.size?.let { AppUtils.urlEncode(it) },
              "purchase_place" to this@OutfitEditActivity.outfit.purchasePlace?.let { AppUtils.urlEncode(it) },
              "brand" to this@OutfitEditActivity.outfit.brand?.let { AppUtils.urlEncode(it) },
              "cost" to this@OutfitEditActivity.outfit.cost?.let { AppUtils.urlEncode(it) },
              "purchase_date" to this@OutfitEditActivity.outfit.purchaseDate?.let { AppUtils.urlEncode(it) },
              "worn" to this@OutfitEditActivity.outfit.wearCount,
              "open" to this@OutfitEditActivity.outfit.open,
            )
          )
          // A null response means the request failed, and the user is shown the try_again toast.
          withContext(Dispatchers.Main) {
            // Stop loading indicator
            LoadingDialog.instance.dismiss()
            if (response != null) {
              // Parse result
              try {
                if (response.getBoolean("result")) {
                  // The server path of the picture replaces imageUrl only when the response
                  // includes one.
                  if (!response.isNull("pic")) this@OutfitEditActivity.outfit.imageUrl = response.getString("pic")
                  // ^ Get path of uploaded picture
                  if (this@OutfitEditActivity.mode == "outfit-add") {
                    // New outfit takes the ID returned by the server
                    this@OutfitEditActivity.outfit.id = response.getInt("id")
                    // The new outfit is added at the top of every category whose outfitId equals
                    // the outfit's categoryId.
                    for (category in (this@OutfitEditActivity.application as App).categories) {
                      // Add closet item to the category this closet outfit belongs to
                      if (category.outfitId == this@OutfitEditActivity.outfit.categoryId) category.outfits.add(
                        0,
                        this@OutfitEditActivity.outfit
                      )
                      // ^ Insert at top
                    }
                  } else {
                    // Any other mode: replace the existing item
                    for (category in (this@OutfitEditActivity.application as App).categories) {
                      // The old copy is removed by id from every category, then reinserted only
                      // where the category matches. An outfit moved from category A to B leaves A
                      // and appears first in B.
                      category.outfits.firstOrNull { it.id == this@OutfitEditActivity.outfit.id }?.let {
                        category.outfits.remove(it) // <-- Remove old version
                      }
                      if (category.outfitId == this@OutfitEditActivity.outfit.categoryId) category.outfits.add(
                        0,
                        this@OutfitEditActivity.outfit
                      )
                      // ^ Insert at top
                    }
                  }
                  // Notify closet is updated, then close activity, sending edited closet outfit as payload
                  EventBus.getDefault()
                    .post(MessageEvent(1, null))
                  // The saved outfit goes back to the caller under "data", the same key this
                  // activity reads from OutfitSaveActivity.
                  val result = Intent()
                  result.putExtra("data", this@OutfitEditActivity.outfit)
                  this@OutfitEditActivity.setResult(Activity.RESULT_OK, result)
                  this@OutfitEditActivity.finish()
                } else {
                  try {
                    // The message is looked up by name from the server's error code; error_code 3
                    // looks for a string named error_code_3. A missing code or any failure here is
                    // only logged.
                    AppUtils.showToast(this@OutfitEditActivity, this@OutfitEditActivity.resources.getIdentifier("error_code_${response.getInt("error_code")}", "string", this@OutfitEditActivity.packageName))
                  } catch (e: Exception) {
                    e.printStackTrace()
                  }
                }
              } catch (e: Exception) {
                // Any JSON failure in the success path, such as a missing "id" in add mode, is
                // only logged, and the activity stays open.
                e.printStackTrace()
              }
              // No response, so show generic message
            } else AppUtils.showToast(this@OutfitEditActivity, R.string.try_again)
          }
        }
      }
    }
    super.onActivityResult(requestCode, resultCode, data)
  }
}
