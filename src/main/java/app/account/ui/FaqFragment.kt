/*
 * Shows the FAQ list. When loadData runs, it fetches page 1 of the FAQ endpoint on the IO
 * dispatcher, passing the device language. Each JSON entry becomes a Link, and the results are
 * appended to the notice adapter on the main thread while a progress bar covers the wait.
 */
package app.account.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import app.api.AppUtils
import app.api.AppUtils2
import app.api.HttpRequest
import app.base.BaseFragment
import app.model.Link
import com.fenlatra.spick.R
import com.fenlatra.spick.activity.NoticeActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The FAQ tab: questions that expand to their answers, in the notice list's form, loaded once.
 */
class FaqFragment : BaseFragment() {
    /**
     * Created with the fragment rather than with its view, so onViewCreated only attaches it to
     * each new list.
     */
    private val adapter = NoticeActivity.NoticeAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_faq, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.list).adapter = adapter
    }

    override fun loadData() {
        // requireView throws if called before the view exists or after it is gone, so this must
        // run while the view is alive.
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progress_bar)
        progressBar.visibility = View.VISIBLE
        CoroutineScope(Dispatchers.Main).launch {
            val faqs = withContext(Dispatchers.IO) {
                val array = ArrayList<Link>()
                val params = mapOf("page" to 1, "lan" to AppUtils2.getLanguage(requireContext()))
                // With a null response or a body that is not a JSON array, the array stays empty
                // and nothing is added. getInt and getString need every key in every entry.
                HttpRequest().getWithParams("https://api.app.example/v1/board/faq-list", params)?.let { AppUtils.toJsonArray(it) }?.let {
                    for (i in 0 until it.length()) {
                        val faq = it.getJSONObject(i)
                        array.add(Link(faq.getInt("idx"), faq.getString("title"), faq.getString("content"), faq.getString("url"), faq.getString("wdate")))
                    }
                }
                array
            }
            // Back on Main, the bar is hidden whatever came back, and the new entries are appended
            // after any already listed.
            progressBar.visibility = View.GONE
            adapter.items.addAll(faqs)
            adapter.notifyDataSetChanged()
        }
    }
}
