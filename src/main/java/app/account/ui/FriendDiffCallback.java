package app.account.ui;

import java.util.ArrayList;

import androidx.recyclerview.widget.DiffUtil;

import app.model.LikeItem;
import kotlin.jvm.internal.Intrinsics;

/**
 * Diffs oldItems (the list before the edit) against the adapter's current items (the new list):
 * contents compare whole items by equality, items compare only ids.
 */
public final class FriendDiffCallback extends DiffUtil.Callback {
    public final LikeFragment.Adapter adapter;
    public final ArrayList<LikeItem> oldItems;

    @Override
    public int getNewListSize() {
        return this.adapter.getItems().size();
    }

    @Override
    public int getOldListSize() {
        return this.oldItems.size();
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return Intrinsics.areEqual(this.oldItems.get(oldItemPosition), this.adapter.getItems().get(newItemPosition));
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return Intrinsics.areEqual(this.oldItems.get(oldItemPosition).getId(), this.adapter.getItems().get(newItemPosition).getId());
    }

    public FriendDiffCallback(LikeFragment.Adapter adapter, ArrayList<LikeItem> oldItems) {
        super();
        this.adapter = adapter;
        this.oldItems = oldItems;
    }
}
