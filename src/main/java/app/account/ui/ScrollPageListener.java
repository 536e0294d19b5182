package app.account.ui;

import androidx.recyclerview.widget.RecyclerView;

import app.api.EndlessScrollListener;

public final class ScrollPageListener extends EndlessScrollListener {
    public final ActivityHolder owner;

    @Override
    public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
        PagedListActivity target = this.owner.outer;
        // Loads the page after the one the base listener reports.
        target.loadPage(page + 1);
    }

    public ScrollPageListener(ActivityHolder owner, RecyclerView.LayoutManager layoutManager) {
        super(layoutManager);
        this.owner = owner;
    }
}
