package app.coordi.task;

import androidx.recyclerview.widget.RecyclerView;

import app.api.EndlessScrollListener;

import com.fenlatra.spick.activity.PushActivity;

public final class PushPaging extends EndlessScrollListener {

    public PushPaging(PushActivityHolder owner, RecyclerView.o_2 layoutManager) {
        super(layoutManager);
        this.owner = owner;
    }

    @Override
    public void onLoadMore(int page, int totalItemCount, RecyclerView view) {
        PushActivity activity = this.owner.activity;
        int defaultFlag = PushActivity.DEFAULT_FLAG;
        activity.loadPage(page + 1);
    }

    public final PushActivityHolder owner;
}
