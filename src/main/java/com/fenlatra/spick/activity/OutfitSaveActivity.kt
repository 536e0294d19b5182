/*
 * Lets the user edit one closet item's category, color, brand, size, cost, purchase place,
 * purchase date and open/private flag, then hands the edited item back to the calling screen.
 * onCreate reads a ClosetOutfit from the "item" extra, builds rows of three category choices from
 * the App's category list, preselects the item's current values and attaches the click listeners.
 * Until save, edits live only in the views' selected state and text. The save menu action reads
 * those views, writes the values into the same outfit object and returns it as the "data" extra
 * with RESULT_OK.
 */
package com.fenlatra.spick.activity

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.gridlayout.widget.GridLayout

import com.fenlatra.spick.App
import com.fenlatra.spick.R
import com.fenlatra.spick.view.ChoiceTextView

import app.api.AppUtils
import app.coordi.task.CategoryClickListener
import app.model.Outfit
import app.model.ClosetOutfit

import java.util.ArrayList
import java.util.Calendar

import androidx.appcompat.app.AppCompatActivity

class OutfitSaveActivity : AppCompatActivity() {

    /**
     * Set in onCreate from the "item" extra and changed in place on save before being returned.
     */
    lateinit var outfit: ClosetOutfit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_outfit_save)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false)
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_close)

        // When the extra is missing, none of the form below is filled or wired.
        intent.getParcelableExtra<ClosetOutfit>("item")?.let { outfit ->
            this.outfit = outfit

            val categoryGuideText = findViewById<TextView>(R.id.category_text)
            // The two-argument fromHtml is used from API 24 on and the older one-argument form
            // below that.
            categoryGuideText.text =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Html.fromHtml(getString(R.string.category_required), Html.FROM_HTML_MODE_LEGACY)
                } else {
                    Html.fromHtml(getString(R.string.category_required))
                }

            var line: LinearLayout? = null
            // Indices 0, 3, 6 and so on each start a new horizontal row added to category_layout,
            // and following items go into the current row; 7 categories give rows of 3, 3 and 1.
            for ((index, category: Outfit) in (this.application as App).categories.withIndex()) {
                when (index % 3) {
                    0 -> {
                        line = LinearLayout(this)
                        findViewById<LinearLayout>(R.id.category_layout).addView(line)
                    }
                }

                val item = View.inflate(this, R.layout.item_save_category, null) as ChoiceTextView

                item.text = category.title
                // The tag holds the category id, which save reads back; the cell starts selected
                // when it matches the item's current category.
                item.tag = category.outfitId
                if (category.outfitId == outfit.categoryId)
                    item.isSelected = true

                // Height is 44.8dp turned into pixels with the system display density; width 0
                // with weight 1 splits each row into equal thirds.
                val layoutParams = LinearLayout.LayoutParams(0,
                    (44.8f * Resources.getSystem().displayMetrics.density).toInt()).apply {
                    weight = 1f

                    // Only cells after the first in a row get the 7.3dp start gap, and only rows
                    // after the first get the 6.8dp top gap.
                    if (index % 3 != 0) {
                        marginStart = (7.3f * Resources.getSystem().displayMetrics.density).toInt()
                    }

                    if (index >= 3) {
                        topMargin = (6.8f * Resources.getSystem().displayMetrics.density).toInt()
                    }
                }

                line?.addView(item, layoutParams)
            }

            // Pad the last row with spaces so that every row holds three cells
            for (index in (this.application as App).categories.count()
                .until((this.application as App).categories.count() + (3 - ((this.application as App).categories.count() % 3)) % 3)) {

                // With 7 categories the range is 7 until 7 + (3 - 1) % 3, giving spacers at
                // indices 7 and 8; with 6 the outer % 3 turns 3 into 0, so no empty row is added.
                // Spacers use the same index-based margins so the columns line up.
                val space = Space(this)
                val layoutParams = LinearLayout.LayoutParams(0,
                    (44.8f * Resources.getSystem().displayMetrics.density).toInt()).apply {
                    weight = 1f

                    if (index % 3 != 0) {
                        marginStart = (7.3f * Resources.getSystem().displayMetrics.density).toInt()
                    }

                    if (index >= 3) {
                        topMargin = (6.8f * Resources.getSystem().displayMetrics.density).toInt()
                    }
                }

                line?.addView(space, layoutParams)
            }

            // One shared listener goes on every ChoiceTextView cell; the padding Space views are
            // skipped by the type check.
            val categoryClickListener = CategoryClickListener(this)
            with(findViewById<LinearLayout>(R.id.category_layout)) {
                for (i in 0 until childCount) {
                    (getChildAt(i) as LinearLayout).apply {
                        for (j in 0 until childCount) {
                            getChildAt(j).apply {
                                if (this is ChoiceTextView)
                                    setOnClickListener(categoryClickListener)
                            }
                        }
                    }
                }
            }

            // Selects the clicked swatch and clears every other child of color_layout, so at most
            // one color is selected.
            val colorClickListener = View.OnClickListener { v ->
                findViewById<GridLayout>(R.id.color_layout).apply {
                    for (i in 0 until childCount) {
                        getChildAt(i).apply {
                            isSelected = (this == v)
                        }
                    }
                }
            }
            val colors = ArrayList<Int>()

            // Each color string is parsed to an int, and its position in this list is the number
            // stored in the swatch tags.
            resources.getStringArray(R.array.colors).forEach {
                colors.add(Color.parseColor(it))
            }

            // indexOf gives -1 when the item's color is not in the array, and then no swatch
            // starts selected.
            val index = colors.indexOf(outfit.color)
            with(findViewById<GridLayout>(R.id.color_layout)) {
                for (i in 0 until childCount) {
                    getChildAt(i).apply {
                        // Every child of color_layout needs a numeric tag; a non-numeric one makes
                        // toInt throw.
                        if ((tag.toString().toInt()) == index) {
                            isSelected = true
                        }
                        setOnClickListener(colorClickListener)
                    }
                }
            }

            findViewById<EditText>(R.id.brand_edit).setText(outfit.brand)
            findViewById<EditText>(R.id.size_edit).setText(outfit.size)
            findViewById<EditText>(R.id.cost_edit).setText(outfit.cost)
            findViewById<EditText>(R.id.place_edit).setText(outfit.purchasePlace)
            // A null or empty purchase date shows today's date; the month gets +1 because Calendar
            // months count from 0.
            if (outfit.purchaseDate == null || outfit.purchaseDate!!.isEmpty()) {
                val calendar = Calendar.getInstance()

                findViewById<TextView>(R.id.date_text).text =
                    getString(R.string.date_format, calendar[Calendar.YEAR], calendar[Calendar.MONTH] + 1,
                        calendar[Calendar.DAY_OF_MONTH])
            }
            else {
                // Stored dates use dashes and are shown with dots; save turns them back.
                findViewById<TextView>(R.id.date_text).text = outfit.purchaseDate?.replace("-", ".")
            }

            findViewById<TextView>(R.id.date_text).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val dateSetListener = object : DatePickerDialog.OnDateSetListener {
                        override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                            findViewById<TextView>(R.id.date_text).text =
                                getString(R.string.date_format, year, month + 1, dayOfMonth)
                        }
                    }

                    val calendar = Calendar.getInstance()
                    // The picker always opens on today's date, not on the date currently shown.
                    val dialog = DatePickerDialog(this@OutfitSaveActivity, dateSetListener, calendar[Calendar.YEAR],
                        calendar[Calendar.MONTH], calendar[Calendar.DAY_OF_MONTH])

                    dialog.setCancelable(true)
                    dialog.show()
                }
            })

            // Any value other than 1 or 0 leaves both buttons unselected, and save then stores 0.
            when (outfit.open) {
                1 -> {
                    findViewById<TextView>(R.id.open_button).isSelected = true
                }
                0 -> {
                    findViewById<TextView>(R.id.private_button).isSelected = true
                }
            }

            // Keeps exactly the clicked child of open_layout selected, like the color listener.
            val openClickListener = View.OnClickListener { v ->
                with(findViewById<LinearLayout>(R.id.open_layout)) {
                    for (i in 0 until childCount) {
                        getChildAt(i).apply {
                            isSelected = (v == this)
                        }
                    }
                }
            }
            with(findViewById<LinearLayout>(R.id.open_layout)) {
                for (i in 0 until childCount) {
                    getChildAt(i).apply {
                        setOnClickListener(openClickListener)
                    }
                }
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The close icon acts as back, and no result is set here, so the caller gets the default
        // canceled result.
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.save, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_save) {
            // 0 means nothing selected; every row cell is scanned and, if more than one is
            // selected, the last one found wins.
            var category = 0
            with(findViewById<LinearLayout>(R.id.category_layout)) {
                for (i in 0 until childCount) {
                    (getChildAt(i) as LinearLayout).apply {
                        for (j in 0 until childCount) {
                            getChildAt(j).apply {
                                if (isSelected)
                                    category = tag.toString().toInt()
                            }
                        }
                    }
                }
            }

            // Saving stops with a toast and the screen stays open until a category is chosen.
            if (category == 0) {
                AppUtils.showToast(this@OutfitSaveActivity, R.string.do_select_category)
                return true
            }
            outfit.categoryId = category

            // Defaults to 0, so with no swatch selected the first color in the array is saved.
            var color = 0

            with(findViewById<GridLayout>(R.id.color_layout)) {
                for (i in 0 until childCount) {
                    getChildAt(i).apply {
                        if (isSelected) {
                            color = tag.toString().toInt()
                        }
                    }
                }
            }
            val colors = ArrayList<Int>()
            resources.getStringArray(R.array.colors).forEach {
                colors.add(Color.parseColor(it))
            }
            // The swatch tag is used as an index into the re-parsed color list, so tags must stay
            // within its size.
            outfit.color = colors[color]
            outfit.size = findViewById<EditText>(R.id.size_edit).text.toString()
            outfit.purchasePlace = findViewById<EditText>(R.id.place_edit).text.toString()
            outfit.brand = findViewById<EditText>(R.id.brand_edit).text.toString()
            outfit.cost = findViewById<EditText>(R.id.cost_edit).text.toString()
            // Reverses the display format, turning dots back into dashes.
            outfit.purchaseDate = findViewById<TextView>(R.id.date_text).text.toString().replace(".", "-")
            // Only open_button is checked; with it unselected the item is saved as private (0).
            outfit.open = if (findViewById<TextView>(R.id.open_button).isSelected) 1 else 0

            // The caller receives the same object it passed in, now edited, under "data".
            val intent = Intent()
            intent.putExtra("data", outfit)
            setResult(Activity.RESULT_OK, intent)
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
