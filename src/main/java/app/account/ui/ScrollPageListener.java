/*
 * Loads the next page of StoreFragment's items whenever the endless-scroll base class reports
 * reaching the end.
 */
package app.account.ui;

import androidx.recyclerview.widget.RecyclerView;

import app.api.EndlessScrollListener;

public final class ScrollPageListener extends EndlessScrollListener {
    public final StoreFragment owner;

    @Override
    public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
        // Always loads page + 1, so reporting page 3 fetches page 4.
        this.owner.loadItems(page + 1);
    }

    public ScrollPageListener(StoreFragment owner, RecyclerView.LayoutManager layoutManager) {
        super(layoutManager);
        this.owner = owner;
    }
}
