package app.account.ui;

import androidx.recyclerview.widget.RecyclerView;

import app.api.EndlessScrollListener;

public final class ProfileLoadMoreListener extends EndlessScrollListener {

    public ProfileLoadMoreListener(FeedFragment owner, RecyclerView.LayoutManager layoutManager) {
        super(layoutManager);
        // owner must not be null, because onLoadMore reads it without a check.
        this.owner = owner;
    }

    @Override
    public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
        // Request the page after the reported one.
        this.owner.load(page + 1);
    }

    public final FeedFragment owner;
}
