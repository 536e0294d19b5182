package app.account.ui;

import androidx.recyclerview.widget.RecyclerView;

import app.api.EndlessScrollListener;

public final class FeedLoadMoreListener extends EndlessScrollListener {

    public FeedLoadMoreListener(ViewedFragment fragment, RecyclerView.LayoutManager layoutManager) {
        super(layoutManager);
        // fragment must not be null, because onLoadMore calls it without a check.
        this.fragment = fragment;
    }

    @Override
    public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
        // Request the page after the reported one.
        this.fragment.loadPage(page + 1);
    }

    public final ViewedFragment fragment;
}
