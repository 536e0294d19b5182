/*
 * Each of the four groups turns its incoming Int mask into check boxes, one bit per box. Apply
 * folds the checked boxes back into four masks and returns them. Leaving by back or up sets no
 * result, so the caller gets RESULT_CANCELED and keeps its old masks.
 */
package com.fenlatra.spick.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.fenlatra.spick.R

/**
 * The store's filter: one check box a bit of the gender, age, category and style masks that
 * StoreFragment sends (request 1); Apply returns the four masks with RESULT_OK.
 */
class MallFilterActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mall_filter)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.apply {
            setTitle(R.string.store_filter)
            setDisplayHomeAsUpEnabled(true)
        }

        // Label order fixes bit order: male is bit 0 and female bit 1, so an incoming gender of 2
        // checks only female. Inserting a label shifts every later bit.
        addBoxes(R.id.gender_group, intent.getIntExtra("gender", 0), R.string.male, R.string.female)
        addBoxes(R.id.age_group, intent.getIntExtra("age", 0),
            R.string.age10, R.string.age20, R.string.age30, R.string.age40, R.string.age50, R.string.age60)
        addBoxes(R.id.category_group, intent.getIntExtra("category", 0),
            R.string.clothing, R.string.bag, R.string.shoes, R.string.jewelry, R.string.beauty, R.string.category_all)
        // 21 style labels use bits 0 to 20, well inside an Int.
        addBoxes(R.id.style_group, intent.getIntExtra("style", 0),
            R.string.dandy, R.string.lovely, R.string.luxury, R.string.romantic, R.string.modern, R.string.missy,
            R.string.basic, R.string.vintage, R.string.sexy, R.string.street, R.string.sporty, R.string.chic,
            R.string.simple, R.string.office, R.string.unique, R.string.casual, R.string.classic, R.string.peminine,
            R.string.big_size, R.string.pregnant_clothing, R.string.suit)

        findViewById<Button>(R.id.apply_button).setOnClickListener {
            setResult(Activity.RESULT_OK, Intent()
                .putExtra("gender", mask(R.id.gender_group))
                .putExtra("age", mask(R.id.age_group))
                .putExtra("category", mask(R.id.category_group))
                .putExtra("style", mask(R.id.style_group)))
            finish()
        }
    }

    /** Box i stands for bit 1 shl i, checked when the incoming mask has it. */
    private fun addBoxes(groupId: Int, mask: Int, vararg labels: Int) {
        // mask() casts every child of the group to CheckBox, so the group must hold nothing else.
        val group = findViewById<LinearLayout>(groupId)
        labels.forEachIndexed { i, label ->
            group.addView(CheckBox(this).apply {
                setText(label)
                // The tag carries the bit, so mask() needs no index.
                tag = 1 shl i
                // The infix and binds tighter than !=, so the test is (mask and bit) != 0.
                isChecked = mask and (1 shl i) != 0
            })
        }
    }

    /**
     * ORs the tags of the checked boxes: boxes 0 and 2 checked give 1 or 4 = 5. With none checked
     * the result is 0.
     */
    private fun mask(groupId: Int): Int {
        val group = findViewById<LinearLayout>(groupId)
        var mask = 0
        for (i in 0 until group.childCount) {
            val box = group.getChildAt(i) as CheckBox
            if (box.isChecked) mask = mask or (box.tag as Int)
        }
        return mask
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up behaves like back and returns no masks.
        onBackPressed()
        return super.onSupportNavigateUp()
    }
}
