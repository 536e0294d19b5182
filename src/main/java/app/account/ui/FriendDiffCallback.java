package app.account.ui;

import java.util.ArrayList;

import androidx.recyclerview.widget.DiffUtil;

import app.model.LikeItem;
import kotlin.jvm.internal.Intrinsics;

/**
 * Diffs newItems (the list before the edit, indexed as the old list) against the adapter's
 * current items (the new list): contents compare whole items by equality, items compare only ids.
 */
public final class FriendDiffCallback extends DiffUtil.Callback {
    public final LikeFragment.Adapter oldData;
    public final ArrayList newItems;

    @Override
    public int getNewListSize() {
        return this.oldData.getItems().size();
    }

    @Override
    public int getOldListSize() {
        return this.newItems.size();
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return Intrinsics.areEqual((LikeItem) this.newItems.get(oldItemPosition), this.oldData.getItems().get(newItemPosition));
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return Intrinsics.areEqual(((LikeItem) this.newItems.get(oldItemPosition)).getId(), this.oldData.getItems().get(newItemPosition).getId());
    }

    public FriendDiffCallback(LikeFragment.Adapter oldData, ArrayList newItems) {
        super();
        this.oldData = oldData;
        this.newItems = newItems;
    }
}
