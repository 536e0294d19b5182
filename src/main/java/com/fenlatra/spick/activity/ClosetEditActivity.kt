/*
 * Lets the user select outfits in one closet category, then delete them or move them to another
 * category, keeping App's shared category lists and the adapter in step with the server. onCreate
 * finds the source category from the "categoryId" extra and wires the buttons. Move goes through
 * CategorySelectActivity and returns in onActivityResult. Both delete and move post a form-encoded
 * body of the selected ids and change local state only when the reply has "result" true. Every
 * exit posts MessageEvent(1, null) on the default EventBus.
 */
package com.fenlatra.spick.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.fenlatra.spick.App
import com.fenlatra.spick.R
import app.account.ui.BottomConfirmDialog
import app.account.ui.ClosetFragment
import app.model.Outfit
import app.model.MessageEvent
import app.api.ApiClient
import app.api.AppUtils
import app.ui.loading.LoadingDialog
import kotlinx.android.synthetic.main.activity_closet_edit.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class ClosetEditActivity : AppCompatActivity() {
	private val adapter = ClosetFragment.OutfitAdapter()
	/**
	 * Left unset when onCreate returns early, but then no button is wired, so nothing that reads
	 * it can run.
	 */
	private lateinit var fromCategory: Outfit

	/**
	 * Action 0 toggles selection: any selection is cleared, an empty one selects every outfit.
	 * Action 1 needs a selection and opens the picker with request code 1.
	 */
	class ActionClickListener(private val action: Int, private val activity: ClosetEditActivity) : View.OnClickListener {
		override fun onClick(v: View?) {
			when (action) {
				0 -> {
					if (activity.adapter.selectedOutfits.isNotEmpty())
						activity.adapter.selectedOutfits.clear()
					else
						activity.adapter.selectedOutfits.addAll(activity.adapter.outfits)
					activity.adapter.notifyDataSetChanged()
				}
				1 -> {
					if (activity.adapter.selectedOutfits.isEmpty())
						AppUtils.showToast(activity, R.string.do_select_item)
					else {
						val intent = Intent(activity, CategorySelectActivity::class.java)
						intent.putExtra("item", activity.fromCategory)
						activity.startActivityForResult(intent, 1)
					}
				}
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_closet_edit)

		setSupportActionBar(toolbar)

		supportActionBar?.apply {
			setDisplayShowTitleEnabled(false)
			setDisplayHomeAsUpEnabled(true)
		}

		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_ios_24dp)

		val categoryId = intent.getIntExtra("categoryId", 0)
		// Zero means no category was passed; the screen stays empty and its buttons do nothing.
		if (categoryId == 0) return

		fromCategory = App.getInstance().categories.firstOrNull { it.outfitId == categoryId } ?: return

		title_text.text = fromCategory.title

		adapter.outfits = fromCategory.outfits
		list.adapter = adapter
		adapter.mode = 1

		select_button.setOnClickListener(ActionClickListener(0, this))
		move_button.setOnClickListener(ActionClickListener(1, this))
		delete_button.setOnClickListener {
			if (adapter.selectedOutfits.isEmpty()) {
				AppUtils.showToast(this, R.string.do_select_item)
				return@setOnClickListener
			}
			// Warn differently when the selection matches a coordi set's items position by position
			val message = getString(if (App.getInstance().coordiSets.values.any { it.coordiItems.zip(adapter.selectedOutfits).all { item -> item.first.quantity == item.second.id } }) R.string.want_delete_outfit else R.string.want_to_delete)
			BottomConfirmDialog(object : BottomConfirmDialog.OnOkListener {
				override fun onOk() {
					CoroutineScope(Dispatchers.Main).launch {
						LoadingDialog.instance.show(this@ClosetEditActivity)
						val selectedIndexes: ArrayList<Int> = arrayListOf()
						val sb =  StringBuilder()
						for (outfit in adapter.selectedOutfits) {
							// Only selected outfits still in the adapter are sent and recorded,
							// giving a body such as "id[]=5&id[]=9".
							val index = adapter.outfits.indexOf(outfit)
							if (index != -1) {
								if (sb.isEmpty()) sb.append("id[]=") else sb.append("&id[]=")
								sb.append(outfit.id)
								selectedIndexes.add(index)
							}
						}
						val json = withContext(Dispatchers.IO) {
							ApiClient.instance.postBodyAuthorized("https://api.closetapp.example/v1/closet/outfit-delete", sb.toString())
						}
						LoadingDialog.instance.dismiss()
						// A null reply or a false or missing result shows a retry toast and leaves
						// every list untouched.
						if (json?.optBoolean("result") != true) { AppUtils.showToast(this@ClosetEditActivity, R.string.try_again); return@launch }
						fromCategory.outfits.removeAll(adapter.selectedOutfits)
						adapter.selectedOutfits.clear()
						// Removing the highest index first keeps the others valid: for [1, 4],
						// removing 1 first would shift row 4 to 3.
						if (selectedIndexes.size > 1) selectedIndexes.sortDescending()
						for (i in selectedIndexes) adapter.removeItem(i)
					}
				}
			}, message).show(supportFragmentManager, "delete")
		}
	}

	/**
	 * Overridden so the event is posted on every exit, including back and up navigation.
	 */
	override fun finish() {
		EventBus.getDefault().post(MessageEvent(1, null))
		super.finish()
	}

	override fun onSupportNavigateUp(): Boolean {
		onBackPressed()
		return super.onSupportNavigateUp()
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		if (requestCode == 1 && resultCode == RESULT_OK) {
			data ?: return
			val toCategoryId = data.getIntExtra("categoryId", 0)
			CoroutineScope(Dispatchers.Main).launch {
				LoadingDialog.instance.show(this@ClosetEditActivity)
				val selectedIndexes: ArrayList<Int> = arrayListOf()
				val toCategory = (application as App).categories.firstOrNull { it.outfitId == toCategoryId }
				// The body looks like "category_id=7&outfit_id[]=5&outfit_id[]=9".
				val sb = StringBuilder("category_id=${toCategory?.outfitId}")
				for (outfit in adapter.selectedOutfits) {
					val index = adapter.outfits.indexOf(outfit)
					if (index != -1) {
						sb.append("&outfit_id[]=${outfit.id}")
						selectedIndexes.add(index)
					}
				}
				val json = withContext(Dispatchers.IO) {
					ApiClient.instance.postBodyAuthorized("https://api.closetapp.example/v1/closet/outfit-move", sb.toString())
				}
				LoadingDialog.instance.dismiss()
				if (json?.optBoolean("result") != true) { AppUtils.showToast(this@ClosetEditActivity, R.string.try_again); return@launch }
				// Outfits are copied by their recorded indexes before any adapter row is removed,
				// so the indexes still point at the moved items.
				toCategory?.outfits?.addAll(selectedIndexes.map { adapter.outfits[it] })
				fromCategory.outfits.removeAll(adapter.selectedOutfits)
				adapter.selectedOutfits.clear()
				if (toCategory != null && toCategory.outfits.size > 1)
					// The target list is kept ordered by id, newest first, after the moved outfits
					// are appended.
					toCategory.outfits.sortByDescending { it.id }
				if (selectedIndexes.size > 1) selectedIndexes.sortDescending()
				for (i in selectedIndexes) adapter.removeItem(i)
			}
		} else
			super.onActivityResult(requestCode, resultCode, data)
	}
}
