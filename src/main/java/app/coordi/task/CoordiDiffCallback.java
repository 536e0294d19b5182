/*
 * Compares the list held in items, used as the old list, with the adapter's current list, used as
 * the new one, so DiffUtil can compute the changes between them. Rows count as the same item when
 * their productId matches, and as unchanged when the two ProductDetail objects are equal.
 */
package app.coordi.task;

import app.model.ProductDetail;

import com.fenlatra.spick.activity.CoordiPickActivity;

import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class CoordiDiffCallback extends DiffUtil.Callback {
    public final CoordiPickActivity.CoordiPickAdapter owner;
    /**
     * If this is the same ArrayList object the adapter returns, both sides always match and no
     * change is reported.
     */
    public final ArrayList<ProductDetail> items;

    public CoordiDiffCallback(CoordiPickActivity.CoordiPickAdapter owner, ArrayList<ProductDetail> items) {
        this.owner = owner;
        this.items = items;
    }

    @Override
    public boolean areContentsTheSame(int itemIndex, int ownerIndex) {
        return Intrinsics.areEqual(this.items.get(itemIndex), this.owner.getItems().get(ownerIndex));
    }

    @Override
    public boolean areItemsTheSame(int itemIndex, int ownerIndex) {
        return this.items.get(itemIndex).productId == this.owner.getItems().get(ownerIndex).productId;
    }

    /**
     * getOldListSize sizes this list and getNewListSize the adapter's list, in the same order as the index arguments.
     */
    @Override
    public int getOldListSize() {
        return this.items.size();
    }

    @Override
    public int getNewListSize() {
        return this.owner.getItems().size();
    }
}
