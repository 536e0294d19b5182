/*
 * Shows a paged, pull-to-refresh list of the user's inquiries, where each group row can expand
 * into one answer row when an answer exists. load fetches a page on the IO dispatcher and turns
 * each JSON entry into a Tag. Back on the main thread it either replaces the adapter's items (page
 * FIRST_PAGE + 1) or appends them. The paging scroll listener, the refresh gesture and reload all
 * lead into load. The floating button opens InquiryActivity and shrinks or grows with the scroll
 * direction.
 */
package app.account.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiClient
import app.api.ExpandableRecyclerAdapter
import app.api.SwipeViewHolder
import app.base.BaseFragment
import app.model.Tag
import com.fenlatra.spick.R
import com.fenlatra.spick.activity.InquiryActivity
import kotlinx.android.synthetic.main.fragment_inquiry.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.ArrayList
import java.util.Collections

class InquiryFragment : BaseFragment() {
  /**
   * Built lazily because list exists only after the view is inflated, and it is first touched in
   * onViewCreated; the !! throws if the layout gives list no layout manager.
   */
  private val scrollListener: PagingScrollListener by lazy {
    PagingScrollListener(this, list.layoutManager!!)
  }

  /**
   * Tracks whether the button is at full size, so an animation starts only when the scroll
   * direction flips and not on every scroll event.
   */
  private var fabShown = true

  private val adapter = InquiryAdapter()

  /**
   * Each group is a Tag holding an inquiry's question, and its optional child shows the answer.
   */
  private class InquiryAdapter : ExpandableRecyclerAdapter<RecyclerView.ViewHolder, RecyclerView.ViewHolder, String, Tag>() {
    val items = ArrayList<Tag>()

    override fun getChildCount(groupPosition: Int): Int {
      // An inquiry gets exactly one child row when its answer, stored in color, is non-empty;
      // otherwise it has no child to expand into.
      return if (!items[groupPosition].color.isNullOrEmpty()) 1 else 0
    }

    override fun onBindChildViewHolder(viewHolder: RecyclerView.ViewHolder, groupPosition: Int, childPosition: Int) {
      items[groupPosition].let { item ->
        (viewHolder as InquiryItemViewHolder).run {
          contentText.text = item.color
          dateText.text = item.label
        }
      }
    }

    override fun bindGroupClick(viewHolder: RecyclerView.ViewHolder, groupPosition: Int) {
      super.bindGroupClick(viewHolder, groupPosition)
      val item = items[groupPosition]
      val holder = viewHolder as InquiryGroupViewHolder
      // Copies the holder's selected flag onto the view on every bind.
      viewHolder.itemView.isSelected = holder.selected
      holder.run {
        titleText.text = item.name
        dateText.text = item.slug
        // A handling value of 2 marks the inquiry as done; any other value, e.g. 1, shows the wait
        // label and disables the state text.
        stateText.text = holder.itemView.context.getString(
          if (item.count == 2) R.string.done else R.string.wait
        )
        stateText.isEnabled = item.count == 2
      }
    }

    override fun getGroupCount() = items.size

    override fun onCreateGroupViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
      return InquiryGroupViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_inquiry_group, parent, false))
    }

    // All children share one view type, so only InquiryItemViewHolder is created for child rows.
    override fun getChildViewType(groupPosition: Int, position: Int) = 1

    override fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
      return InquiryItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_inquiry_item, parent, false))
    }

    class InquiryGroupViewHolder(itemView: View) : SwipeViewHolder(itemView) {
      val titleText: TextView = itemView.findViewById(R.id.title_text)
      val dateText: TextView = itemView.findViewById(R.id.date_text)
      val stateText: TextView = itemView.findViewById(R.id.state_text)

      var selected = false

      override fun onItemSelected() {
        itemView.isSelected = true
        selected = true
      }

      override fun onItemCleared() {
        itemView.isSelected = false
        selected = false
      }

      /**
       * Only the flag changes here; the view's selected state is applied on the next bind.
       */
      override fun setActive(active: Boolean) {
        selected = active
      }
    }

    class InquiryItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
      val contentText: TextView = itemView.findViewById(R.id.content_text)
      val dateText: TextView = itemView.findViewById(R.id.date_text)
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return inflater.inflate(R.layout.fragment_inquiry, container, false)
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Pull-to-refresh reloads from the first page, which also resets paging.
    refresh_layout.setOnRefreshListener { load(FIRST_PAGE + 1) }

    list.addOnScrollListener(scrollListener)
    list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (dy > 0 && fabShown) {
          fabShown = false
          AnimationUtils.loadAnimation(requireContext(), R.anim.scale_down).also {
            fab_button.startAnimation(it)
          }
        } else if (dy < 0 && !fabShown) {
          fabShown = true
          AnimationUtils.loadAnimation(requireContext(), R.anim.scale_up).also {
            fab_button.startAnimation(it)
          }
        }
      }
    })
    list.adapter = adapter

    fab_button.setOnClickListener { startActivity(Intent(requireContext(), InquiryActivity::class.java)) }
  }

  override fun reload() {
    load(FIRST_PAGE + 1)
  }

  fun load(page: Int) {
    // Runs in the view's lifecycle scope, so the coroutine is cancelled when the view is
    // destroyed, before the views it touches go away.
    viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
      // FIRST_PAGE + 1, that is 1, is the first page requested. Only that page resets the paging
      // listener and shows the progress bar.
      if (page == FIRST_PAGE + 1) {
        scrollListener.reset()
        progress_bar.visibility = View.VISIBLE
      }

      val data = withContext(Dispatchers.IO) {
        ArrayList<Tag>().also { result ->
          ApiClient.instance.getAuthorized("https://api.app.example/v1/board/inquiry-list", Collections.singletonMap("page", page))?.also {
            if (it.getBoolean("result")) {
              val data = it.getJSONArray("data")
              for (i in 0 until data.length()) {
                val current = data.getJSONObject(i)
                // Fields the server does not send start as zero or null. question, answer,
                // handling, wdate and handling_date are copied into name, color, count, slug and
                // label. answer and handling_date are guarded with isNull, while any other missing
                // key throws a JSONException.
                Tag(current.getInt("id"), current.getString("member_uuid"), 0, null, null, 0, null, null, 0).let { tag ->
                  current.getInt("type")
                  tag.name = current.getString("question")
                  if (!current.isNull("answer")) {
                    tag.color = current.getString("answer")
                  }
                  tag.count = current.getInt("handling")
                  tag.slug = current.getString("wdate")
                  if (!current.isNull("handling_date")) {
                    tag.label = current.getString("handling_date")
                  }
                  result.add(tag)
                }
              }
            }
          }
        }
      }

      // Both indicators are cleared after every page, whichever one started the load.
      if (refresh_layout.isRefreshing) {
        refresh_layout.isRefreshing = false
      }
      if (progress_bar.isShown) {
        progress_bar.visibility = View.GONE
      }
      if (page == FIRST_PAGE + 1) {
        // The first page replaces all rows, so a full data-set change is reported.
        search_none_text.visibility = if (data.isEmpty()) View.VISIBLE else View.GONE
        adapter.items.clear()
        adapter.items.addAll(data)
        adapter.notifyDataSetChanged()
      } else {
        // Later pages append after every shown row, open answers included. With 20 rows shown
        // and 10 fetched, this reports 10 insertions starting at 20.
        val positionStart = adapter.itemCount
        adapter.items.addAll(data)
        adapter.notifyItemRangeInserted(positionStart, data.size)
      }
    }
  }

  companion object {
    const val FIRST_PAGE = 0
  }
}
