/*
 * Bridges endless scrolling to the pick screen. When the base scroll listener asks for more, it
 * has the activity load page + 1, for example page 2 when it is given 1.
 */
package app.coordi.task;

import androidx.recyclerview.widget.RecyclerView;

import app.api.EndlessScrollListener;

import com.fenlatra.spick.activity.CoordiPickActivity;

public final class CoordiPickPaging extends EndlessScrollListener {

    public final CoordiPickActivity owner;

    public CoordiPickPaging(CoordiPickActivity owner, RecyclerView.LayoutManager layoutManager) {
        super(layoutManager);
        this.owner = owner;
    }

    @Override
    public void onLoadMore(int page, int totalItemCount, RecyclerView view) {
        owner.load(page + 1);
    }
}
