/*
 * Requests the next page of InquiryFragment's list each time the endless-scroll base class reports
 * reaching the end.
 */
package app.account.ui;

import androidx.recyclerview.widget.RecyclerView;

import app.api.EndlessScrollListener;

public final class PagingScrollListener extends EndlessScrollListener {
    public final InquiryFragment owner;

    public PagingScrollListener(InquiryFragment owner, RecyclerView.LayoutManager layoutManager) {
        super(layoutManager);
        this.owner = owner;
    }

    @Override
    public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
        // Loads page + 1: after page 1 is reported, page 2 is fetched, with no hasMore check here.
        this.owner.load(page + 1);
    }
}
