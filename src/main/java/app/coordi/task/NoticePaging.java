package app.coordi.task;

import androidx.recyclerview.widget.RecyclerView;

import app.api.EndlessScrollListener;

import com.fenlatra.spick.activity.NoticeActivity;

public final class NoticePaging extends EndlessScrollListener {
    @Override
    public void onLoadMore(int page, int totalItemCount, RecyclerView view) {
        NoticeActivity activity = this.owner.activity;
        int initialPage = NoticeActivity.INITIAL_PAGE;
        activity.loadNotices(page + 1);
    }


    public NoticePaging(NoticeActivityHolder owner, RecyclerView.o_2 layoutManager) {
        super(layoutManager);
        this.owner = owner;
    }
    public final NoticeActivityHolder owner;
}
