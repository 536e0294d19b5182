/*
 * Bridges endless scrolling to the notice list. When the base scroll listener asks for more, it
 * has the activity load page + 1, for example page 3 when given 2.
 */
package app.coordi.task;

import androidx.recyclerview.widget.RecyclerView;

import app.api.EndlessScrollListener;

import com.fenlatra.spick.activity.NoticeActivity;

public final class NoticePaging extends EndlessScrollListener {
    @Override
    public void onLoadMore(int page, int totalItemCount, RecyclerView view) {
        this.owner.loadNotices(page + 1);
    }


    public NoticePaging(NoticeActivity owner, RecyclerView.LayoutManager layoutManager) {
        super(layoutManager);
        this.owner = owner;
    }
    public final NoticeActivity owner;
}
