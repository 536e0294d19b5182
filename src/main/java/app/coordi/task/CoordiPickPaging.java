package app.coordi.task;

import androidx.recyclerview.widget.RecyclerView;

import app.api.EndlessScrollListener;

import com.fenlatra.spick.activity.CoordiPickActivity;

public final class CoordiPickPaging extends EndlessScrollListener {

    public final ActivityHolder owner;

    public CoordiPickPaging(ActivityHolder owner, RecyclerView.o_2 layoutManager) {
        super(layoutManager);
        this.owner = owner;
    }

    @Override
    public void onLoadMore(int page, int totalItemCount, RecyclerView view) {
        CoordiPickActivity activity = this.owner.activity;
        int defaultSort = CoordiPickActivity.DEFAULT_SORT;
        activity.load(page + 1);
    }
}
