package app.account.ui;

import androidx.recyclerview.widget.RecyclerView;

import app.api.EndlessScrollListener;

public final class LoadMoreScrollListener extends EndlessScrollListener {
    public final FeedOwner owner;

    @Override
    public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
        HomeFragment fragment = this.owner.outer;
        // Only loads more while the adapter's isFilter is true; the page after the reported one is
        // requested.
        if (fragment.adapter.isFilter) {
            fragment.loadPage(page + 1);
        }
    }

    public LoadMoreScrollListener(FeedOwner owner, RecyclerView.LayoutManager layoutManager) {
        super(layoutManager);
        this.owner = owner;
    }
}
