package app.account.ui;

import androidx.recyclerview.widget.RecyclerView;

import app.api.EndlessScrollListener;

public final class LoadMoreScrollListener extends EndlessScrollListener {
    public final HomeFragment owner;

    @Override
    public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
        HomeFragment fragment = this.owner;
        // Only loads more while the adapter's isFilter is true; the page after the reported one is
        // requested.
        if (fragment.feedAdapter.isFilter) {
            fragment.loadPage(page + 1);
        }
    }

    public LoadMoreScrollListener(HomeFragment owner, RecyclerView.LayoutManager layoutManager) {
        super(layoutManager);
        this.owner = owner;
    }
}
