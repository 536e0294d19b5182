package app.account.ui;

import java.util.ArrayList;

import app.model.LikeItem;
import kotlin.jvm.internal.Intrinsics;

/**
 * Diffs the adapter's current items against newItems: a compares whole items by equality, b
 * compares only ids.
 */
public final class FriendDiffCallback extends l.v.b.k_2.b {
    public final LikeFragment.Adapter oldData;
    public final ArrayList newItems;

    @Override
    public int c() {
        return this.oldData.items.size();
    }

    @Override
    public int d() {
        return this.newItems.size();
    }

    @Override
    public boolean a(int oldItemPosition, int newItemPosition) {
        return Intrinsics.areEqual((LikeItem) this.newItems.get(oldItemPosition), this.oldData.items.get(newItemPosition));
    }

    @Override
    public boolean b(int oldItemPosition, int newItemPosition) {
        return Intrinsics.areEqual(((LikeItem) this.newItems.get(oldItemPosition)).id, this.oldData.items.get(newItemPosition).id);
    }

    public FriendDiffCallback(LikeFragment.Adapter oldData, ArrayList newItems) {
        super();
        this.oldData = oldData;
        this.newItems = newItems;
    }
}
