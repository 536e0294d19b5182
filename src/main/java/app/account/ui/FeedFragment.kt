/*
 * Shows a paged feed of products in a RecyclerView that switches between a three-column grid and
 * one item per row. onViewCreated wires the toggle buttons, the swipe refresh and a
 * ProfileLoadMoreListener, then calls load for page 1. load fetches a page on the IO dispatcher,
 * then replaces or appends to FeedAdapter.items on the main thread. The adapter's items list and
 * displayMode are shared state: the fragment changes them directly and then sends the matching
 * notify call, while EventBus events on the main thread replace or remove single items by
 * productId. scrollListener must be assigned before load runs, because loading page 1 resets it.
 */
package app.account.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.api.ApiClient
import app.feed.holder.FeedItemViewHolder
import app.model.Product
import app.model.MessageEvent
import com.fenlatra.spick.App
import com.fenlatra.spick.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Collections

class FeedFragment : Fragment() {
	companion object {
		/**
		 * Pages are counted from FIRST_PAGE + 1, so the first request sends page 1 and any higher
		 * page is appended to the list.
		 */
		const val FIRST_PAGE = 0
	}
	
	/**
	 * Read from the "post_uuid" argument; null or empty makes load use the my-list endpoint, and
	 * any other value goes to getFeedList.
	 */
	var postUuid : String? = null
	/**
	 * Created with the fragment, not with its view, so its items outlive a view recreation and are
	 * attached to the new list in onViewCreated.
	 */
	val adapter = FeedAdapter()
	/**
	 * Made anew in onViewCreated for each view, from that view's list layout manager.
	 */
	private lateinit var scrollListener: ProfileLoadMoreListener
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_feed, container, false)
	}
	
	override fun onDestroyView() {
		super.onDestroyView()
	}
	
	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		
		postUuid = arguments?.getString("post_uuid")

		
		// Button 1 selects three items per row (mode 1) and button 2 one item per row (mode 0);
		// rebinding every item lets each holder redraw with the new mode.
		requireView().findViewById<ImageButton>(R.id.type_button1).setOnClickListener {
			requireView().findViewById<ImageButton>(R.id.type_button1).isSelected = true
			requireView().findViewById<ImageButton>(R.id.type_button2).isSelected = false
			adapter.displayMode = 1
			adapter.notifyItemRangeChanged(0, adapter.itemCount, null)
		}
		
		requireView().findViewById<ImageButton>(R.id.type_button2).setOnClickListener {
			requireView().findViewById<ImageButton>(R.id.type_button1).isSelected = false
			requireView().findViewById<ImageButton>(R.id.type_button2).isSelected = true
			adapter.displayMode = 0
			adapter.notifyItemRangeChanged(0, adapter.itemCount, null)
		}
		
		
		// Matches the adapter's default displayMode of 1.
		requireView().findViewById<ImageButton>(R.id.type_button1).isSelected = true
		
		
		requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener { load(FIRST_PAGE + 1) }
		
		
		val glm = GridLayoutManager(context, 3)
		// The grid has 3 spans, so a span size of 3 gives one item per row and 1 gives three; the
		// lookup reads displayMode whenever it is asked, so changing the mode changes the column
		// count on the next layout.
		val spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
			override fun getSpanSize(position: Int): Int {
				return if (adapter.displayMode == 0) {
					3
				} else {
					1
				}
			}
		}
		glm.spanSizeLookup = spanSizeLookup
		
		requireView().findViewById<RecyclerView>(R.id.list).layoutManager = glm
		
		scrollListener = ProfileLoadMoreListener(this, glm)
		requireView().findViewById<RecyclerView>(R.id.list).addOnScrollListener(scrollListener)
		
		requireView().findViewById<RecyclerView>(R.id.list).adapter = adapter
		
		// Hidden until the first response arrives; load shows it again whether or not that
		// response held data.
		requireView().findViewById<LinearLayout>(R.id.feed_layout).visibility = View.INVISIBLE
		load(FIRST_PAGE + 1)
		
		
		// EventBus throws when an object is registered twice, which happens if the view is
		// recreated while the fragment lives on, because unregistering only happens in onDestroy;
		// that exception is ignored here.
		try {
			EventBus.getDefault().register(this)
		} catch (e : Exception) {
		}
		
	}
	
	
	
	override fun onDestroy() {
		try {
			EventBus.getDefault().unregister(this)
		} catch (e : Exception) {
		}
		super.onDestroy()
	}
	
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onMessageEvent(event: MessageEvent) {
		// what 2 replaces an item with the event's Product and what 3 removes it; both find the
		// first item with the same productId and do nothing when none matches.
		when (event.what) {
			2 -> {
				val changedInfo = event.info as Product
				var i = 0
				var changed = -1
				for (product in adapter.items) {
					if (product.productId == changedInfo.productId) {
						changed = i
						break
					}
					i++
				}
				if (changed != -1) {
					adapter.items.set(changed, changedInfo)
					// Only the matched position is rebound, so the rest of the list keeps its
					// state.
					adapter.notifyItemChanged(changed, "changed")
				}
			}
			3 -> {
				//피드 삭제
				val removedPost = event.info as Product
				var i = 0
				var changed = -1
				for (product in adapter.items) {
					if (product.productId == removedPost.productId) {
						changed = i
						break
					}
					i++
				}
				if (changed != -1) {
					
					// The total shown comes from App.getInstance().coordiSets, not from the adapter's
					// item count.
					val textView = requireView().findViewById<TextView>(R.id.count_text)
					val count = App.getInstance().coordiSets.size
					textView.text = getString(R.string.total_count_format, count)
					
					adapter.items.removeAt(changed)
					adapter.notifyItemRemoved(changed)
				}
			}
		}
	}
	
	
	
	/**
	 * Every holder is a FeedItemViewHolder because onCreateViewHolder ignores viewType, which lets
	 * onBindViewHolder cast without checking; each bind passes the current displayMode.
	 */
	class FeedAdapter :RecyclerView.Adapter<RecyclerView.ViewHolder>() {
		var items = ArrayList<Product>()
		// 0: one item per row, 1: three items per row
		var displayMode = 1
		
		override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
			val item = items[position]
			(holder as FeedItemViewHolder).bind(item, displayMode, false)
		}
		
		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
			val layoutInflater = LayoutInflater.from(parent.context)
			val viewHolder = FeedItemViewHolder(layoutInflater.inflate(R.layout.item_feed, parent, false))
			return viewHolder
		}
		
		override fun getItemCount(): Int {
			return items.size
		}
}
	
	
	fun load(page: Int) {
		
		// Page 1 is a full reload: the scroll listener is reset and the progress bar shown, and
		// the result later replaces all items.
		if (page == FIRST_PAGE + 1) {
			scrollListener.reset()
			val progressBar = requireView().findViewById<ProgressBar>(R.id.progress_bar)
			progressBar.visibility = View.VISIBLE
		}
		
		// The view's lifecycle scope cancels the coroutine when the view is destroyed, so the UI
		// steps after withContext are skipped once the view is gone.
		val mainScope = viewLifecycleOwner.lifecycleScope
		
		if (postUuid.isNullOrEmpty()) {
			//내 피드 목록
			mainScope.launch(Dispatchers.Main) {
				val feeds = withContext(Dispatchers.IO) {
					    val param = Collections.singletonMap("page", page)
					    // A null response makes feeds null, which leaves the list unchanged
					    // while still clearing the progress indicators.
					    val response = ApiClient.instance.getAuthorized("https://api.app.example/v1/feed/mylist", param) ?: return@withContext null
					    val items = ArrayList<Product>()
					    // Expects a "data" array; each entry becomes a Product built from its id,
					    // member_uuid and pic, with the other constructor arguments set to fixed
					    // defaults.
					    val jsonProducts = response.getJSONArray("data")
					    for (index in 0 until jsonProducts.length()) {
						    val jsonProduct = jsonProducts.getJSONObject(index)
						    val item = Product(
							    jsonProduct.getInt("id"),
							    jsonProduct.getString("member_uuid"),
							    jsonProduct.getString("pic"), null, 0, null, null, 0, 0, null, null, 0, 0, null, 0, 32760)
						    // Fields that are absent or null keep the Product's default values.
						    if (!jsonProduct.isNull("content")) {
							    item.imageUrl = jsonProduct.getString("content")
						    }
						    if (!jsonProduct.isNull("open")) {
							    item.thumbnailUrl = jsonProduct.getInt("open")
						    }
						    if (!jsonProduct.isNull("sdate")) {
							    item.category = jsonProduct.getString("sdate")
						    }
						    if (!jsonProduct.isNull("wdate")) {
							    item.color = jsonProduct.getString("wdate")
						    }
						    if (!jsonProduct.isNull("like_count")) {
							    item.price = jsonProduct.getInt("like_count")
						    }
						    if (!jsonProduct.isNull("reply_count")) {
							    item.stock = jsonProduct.getInt("reply_count")
						    }
						    if (!jsonProduct.isNull("nickname")) {
							    item.size = jsonProduct.getString("nickname")
						    }
						    if (!jsonProduct.isNull("age")) {
							    item.description = jsonProduct.getInt("age")
						    }
						    if (!jsonProduct.isNull("like_id")) {
							    item.rating = jsonProduct.getInt("like_id")
						    }
						    if (!jsonProduct.isNull("count")) {
							    item.reviewCount = jsonProduct.getInt("count")
						    }
						    items.add(item) }
					    items }
				
				
				// These UI steps run after every response, null included, so the refresh spinner
				// and progress bar are cleared even when no data came back.
				if (requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing) {
					requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
				}
				if (!requireView().findViewById<LinearLayout>(R.id.feed_layout).isShown) {
					requireView().findViewById<LinearLayout>(R.id.feed_layout).visibility = View.VISIBLE
				}
				
				if (requireView().findViewById<ProgressBar>(R.id.progress_bar).isShown) {
					requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
				}
				if (feeds != null) {
					
					// On page 1 the count text comes from App.getInstance().coordiSets, as in the
					// delete event, not from the number of items loaded.
					if (page == FIRST_PAGE + 1) {
						val textView = requireView().findViewById<TextView>(R.id.count_text)
						val count = App.getInstance().coordiSets.size
						textView.text = getString(R.string.total_count_format, count)
						
						adapter.items.clear()
						adapter.items.addAll(feeds)
						adapter.notifyDataSetChanged()
					} else {
						// Appends after the current end: with 20 items and a page of 15, the
						// inserted range covers positions 20 to 34.
						val pos = adapter.items.size
						adapter.items.addAll(feeds)
						adapter.notifyItemRangeInserted(pos, feeds.size)
					}
				}
			}
			
		} else {
			//ID 기반
			mainScope.launch(Dispatchers.Main) {
				val feeds = withContext(Dispatchers.IO) {
					// A null result leaves the list as it is; the indicators are still cleared
					// below.
					ApiClient.instance.getFeedList(page,0, postUuid) }
				
				
				if (requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing) {
					requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
				}
				if (!requireView().findViewById<LinearLayout>(R.id.feed_layout).isShown) {
					requireView().findViewById<LinearLayout>(R.id.feed_layout).visibility = View.VISIBLE
				}
				
				if (requireView().findViewById<ProgressBar>(R.id.progress_bar).isShown) {
					requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
				}
				if (feeds != null) {
					
					if (page == FIRST_PAGE + 1) {
						// The total is read from the last item's reviewCount; an empty first page
						// keeps the earlier count text but still clears the list.
						if (feeds.isNotEmpty()) {
							val textView = requireView().findViewById<TextView>(R.id.count_text)
							val count = feeds.last().reviewCount
							textView.text = getString(R.string.total_count_format, count)
						}
						
						adapter.items.clear()
						adapter.items.addAll(feeds)
						adapter.notifyDataSetChanged()
					} else {
						val pos = adapter.items.size
						adapter.items.addAll(feeds)
						adapter.notifyItemRangeInserted(pos, feeds.size)
					}
				}
			}
			
		}
		
	}
	
	
	
}
