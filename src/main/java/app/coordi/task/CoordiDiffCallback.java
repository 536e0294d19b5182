package app.coordi.task;

import app.model.ProductDetail;

import com.fenlatra.spick.activity.CoordiPickActivity;

import java.util.ArrayList;

import p.p.c.i;

/**
 * Diff callback over this list and the adapter's current items.
 */
public final class CoordiDiffCallback extends l.v.b.k_2.b {
    public final CoordiPickActivity.CoordiPickAdapter owner;
    public final ArrayList items;

    public CoordiDiffCallback(CoordiPickActivity.CoordiPickAdapter owner, ArrayList items) {
        this.owner = owner;
        this.items = items;
    }

    /**
     * Compares the whole entries at the two indices, not just their ids.
     */
    @Override
    public boolean a(int itemIndex, int ownerIndex) {
        return i.a((ProductDetail) this.items.get(itemIndex), (ProductDetail) this.owner.items.get(ownerIndex));
    }

    /**
     * Entries match by productId alone.
     */
    @Override
    public boolean b(int itemIndex, int ownerIndex) {
        return ((ProductDetail)this.items.get(itemIndex)).productId == this.owner.items.get(ownerIndex).productId;
    }

    /**
     * d sizes this list and c the adapter's list, in the same order as the index arguments.
     */
    @Override
    public int d() {
        return this.items.size();
    }

    @Override
    public int c() {
        return this.owner.items.size();
    }
}
