package app.account.ui;

import androidx.recyclerview.widget.RecyclerView;

import app.api.EndlessScrollListener;

public final class ScrollPageListener extends EndlessScrollListener {
    public final StoreFragment2 owner;

    @Override
    public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
        // Loads the page after the one the base listener reports.
        this.owner.loadItems(page + 1);
    }

    public ScrollPageListener(StoreFragment2 owner, RecyclerView.LayoutManager layoutManager) {
        super(layoutManager);
        this.owner = owner;
    }
}
