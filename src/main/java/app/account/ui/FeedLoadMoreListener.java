package app.account.ui;

import androidx.recyclerview.widget.RecyclerView;

import app.api.EndlessScrollListener;

public final class FeedLoadMoreListener extends EndlessScrollListener {

    public FeedLoadMoreListener(ViewedFragment helper, RecyclerView.LayoutManager layoutManager) {
        super(layoutManager);
        // outer must not be null, because onLoadMore reads outer.owner without a check.
        this.outer = helper;
    }

    @Override
    public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
        // Request the page after the reported one.
        this.outer.loadPage(page + 1);
    }

    public final ViewedFragment outer;
}
