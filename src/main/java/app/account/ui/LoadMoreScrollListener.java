package app.account.ui;

import androidx.recyclerview.widget.RecyclerView;

import app.api.EndlessScrollListener;

public final class LoadMoreScrollListener extends EndlessScrollListener {
    public final HomeFragment owner;

    @Override
    public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
        // Only loads more while the adapter's hasMore is true; the page after the reported one is
        // requested.
        if (this.owner.feedAdapter.hasMore) {
            this.owner.loadPage(page + 1);
        }
    }

    public LoadMoreScrollListener(HomeFragment owner, RecyclerView.LayoutManager layoutManager) {
        super(layoutManager);
        this.owner = owner;
    }
}
