/*
 * Hosts a ClosetFragment in selection mode under a toolbar with a back arrow and a done action.
 * Tapping done turns each selected outfit into a CoordiItem and returns the list as the parcelable
 * extra "data" with RESULT_OK, then finishes. Leaving through up navigation or back finishes
 * without setting any result.
 */
package com.fenlatra.spick.activity

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.fenlatra.spick.R
import app.account.ui.ClosetFragment
import app.model.CoordiItem
import kotlinx.android.synthetic.main.activity_closet.*

class ClosetActivity() : AppCompatActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_closet)

		setSupportActionBar(toolbar)

		supportActionBar?.apply {
			setDisplayShowTitleEnabled(false)
			setDisplayHomeAsUpEnabled(true)
		}

		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_ios_24dp)

		supportFragmentManager.beginTransaction().apply {
			val fragment = ClosetFragment()
			// The fragment reads "mode" 1 from its arguments to allow picking outfits.
			fragment.arguments = Bundle().apply { putInt("mode", 1) }
			replace(R.id.content_layout, fragment)
		}.commit()
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.done, menu)
		return true
	}

	override fun onSupportNavigateUp(): Boolean {
		onBackPressed()
		return super.onSupportNavigateUp()
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			R.id.action_done -> {
				// The cast relies on the fragment added in onCreate still filling content_layout;
				// any other fragment there throws ClassCastException.
				val fragment = supportFragmentManager.findFragmentById(R.id.content_layout) as ClosetFragment
				val items: ArrayList<CoordiItem> = arrayListOf()
				for (outfit in fragment.selectedOutfits)
					// Only the outfit id and image URL are carried over; the first field and the
					// four floats start at zero.
					items.add(CoordiItem(0, outfit.id, outfit.imageUrl, 0f, 0f, 0f, 0f))
				val returnIntent = Intent()
				returnIntent.putParcelableArrayListExtra("data", items)
				setResult(RESULT_OK, returnIntent)
				finish()
				return true
			}
		}
		return super.onOptionsItemSelected(item)
	}
}
