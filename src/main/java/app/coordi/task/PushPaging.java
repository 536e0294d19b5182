/*
 * Bridges endless scrolling to the push list. When the base scroll listener asks for more, it has
 * the activity load page + 1, for example page 2 when given 1.
 */
package app.coordi.task;

import androidx.recyclerview.widget.RecyclerView;

import app.api.EndlessScrollListener;

import com.fenlatra.spick.activity.PushActivity;

public final class PushPaging extends EndlessScrollListener {

    public PushPaging(PushActivity activity, RecyclerView.LayoutManager layoutManager) {
        super(layoutManager);
        this.activity = activity;
    }

    @Override
    public void onLoadMore(int page, int totalItemCount, RecyclerView view) {
        activity.loadPage(page + 1);
    }

    public final PushActivity activity;
}
