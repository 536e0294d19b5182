/*
 * Stores one item's id, quantity, sku, position and scale, and passes it through a Parcel.
 * writeToParcel writes two ints, a string and four floats in that order. CREATOR reads them back
 * in the same order straight into the full constructor. A second constructor takes a bit mask that
 * replaces chosen arguments with zero or null, and the no-arg constructor uses it to make an
 * all-default item.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class CoordiItem implements Parcelable {
    public static final ParcelCreator CREATOR = new ParcelCreator();
    public int itemId;
    public int quantity;
    public String sku;
    public float posX;
    public float posY;
    public float scaleX;
    public float scaleY;

    public static final class ParcelCreator implements Creator {
        public ParcelCreator() {
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
            // Java evaluates these arguments left to right, so the reads happen in the same order
            // as the writes in writeToParcel: itemId, quantity, sku, posX, posY, scaleX, scaleY.
            return new CoordiItem(parcel.readInt(), parcel.readInt(), parcel.readString(), parcel.readFloat(), parcel.readFloat(), parcel.readFloat(), parcel.readFloat());
        }

        @Override
        public Object[] newArray(int size) {
            return new CoordiItem[size];
        }
    }

    /**
     * Stores every argument as given, with no defaults applied.
     */
    public CoordiItem(int itemId, int quantity, String sku, float posX, float posY, float scaleX, float scaleY) {
        this.itemId = itemId;
        this.quantity = quantity;
        this.sku = sku;
        this.posX = posX;
        this.posY = posY;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    // Bits in mask mark arguments left at their defaults.
    public CoordiItem(int itemId, int quantity, String sku, float posX, float posY, float scaleX, float scaleY, int mask) {
        // Each bit matches one parameter in order, from 1 for itemId to 64 for scaleY. For
        // example, mask 6 sets bits 2 and 4, so quantity becomes 0 and sku null while the other
        // five values are kept.
        itemId = (mask & 1) != 0 ? 0 : itemId;
        quantity = (mask & 2) != 0 ? 0 : quantity;
        sku = (mask & 4) != 0 ? null : sku;
        posX = (mask & 8) != 0 ? 0.0f : posX;
        posY = (mask & 16) != 0 ? 0.0f : posY;
        scaleX = (mask & 32) != 0 ? 0.0f : scaleX;
        scaleY = (mask & 64) != 0 ? 0.0f : scaleY;
        this.itemId = itemId;
        this.quantity = quantity;
        this.sku = sku;
        this.posX = posX;
        this.posY = posY;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.itemId);
        parcel.writeInt(this.quantity);
        parcel.writeString(this.sku);
        parcel.writeFloat(this.posX);
        parcel.writeFloat(this.posY);
        parcel.writeFloat(this.scaleX);
        parcel.writeFloat(this.scaleY);
    }

    /**
     * Mask 127 is 1+2+4+8+16+32+64, so every field takes its default: zeros and a null sku.
     */
    public CoordiItem() {
        this(0, 0, null, 0.0f, 0.0f, 0.0f, 0.0f, 127);
    }
}
