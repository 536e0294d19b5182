/*
 * Carries a product's fifteen fields through a Parcel: ids, names, texts and several int values.
 * These include thumbnailUrl and description, which are declared as int. writeToParcel and CREATOR
 * use the same order, and CREATOR passes the values straight into the full constructor. A second
 * constructor takes a bit mask, and always drops most of the text values while zeroing chosen
 * numbers.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class Product implements Parcelable {
    public static final ParcelCreator CREATOR = new ParcelCreator();
    public final int productId;
    public final String name;
    public String brand;
    public String imageUrl;
    public int thumbnailUrl;
    public String category;
    public String color;
    public int price;
    public int stock;
    public String size;
    public String material;
    public int description;
    public int rating;
    public String sku;
    public int reviewCount;

    public static final class ParcelCreator implements Creator {
        public ParcelCreator() {
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
            // Arguments are evaluated left to right, so this read order must match writeToParcel
            // exactly; note that thumbnailUrl and description are read with readInt and the others
            // in their slots with readString.
            return new Product(parcel.readInt(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readInt(), parcel.readString(), parcel.readString(), parcel.readInt(), parcel.readInt(), parcel.readString(), parcel.readString(), parcel.readInt(), parcel.readInt(), parcel.readString(), parcel.readInt());
        }

        @Override
        public Object[] newArray(int size) {
            return new Product[size];
        }
    }

    /**
     * Stores every argument as given, with no defaults applied.
     */
    public Product(int productId, String name, String brand, String imageUrl, int thumbnailUrl, String category, String color, int price, int stock, String size, String material, int description, int rating, String sku, int reviewCount) {
        this.productId = productId;
        this.name = name;
        this.brand = brand;
        this.imageUrl = imageUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.category = category;
        this.color = color;
        this.price = price;
        this.stock = stock;
        this.size = size;
        this.material = material;
        this.description = description;
        this.rating = rating;
        this.sku = sku;
        this.reviewCount = reviewCount;
    }

    // Bits in mask mark arguments left at their defaults; the text values after brand are not kept.
    public Product(int productId, String name, String brand, String imageUrl, int thumbnailUrl, String category, String color, int price, int stock, String size, String material, int description, int rating, String sku, int reviewCount, int mask) {
        // Bit n stands for the parameter at position n from productId (1) to reviewCount (16384).
        // Only the int bits are checked: 16, 128, 256, 2048, 4096 and 16384. imageUrl, category,
        // color, size, material and sku always become null, while productId, name and brand are
        // always kept. For example, mask 384 is 128+256, so price and stock become 0.
        this(productId, name, brand, null, (mask & 16) != 0 ? 0 : thumbnailUrl, null, null,
                (mask & 128) != 0 ? 0 : price, (mask & 256) != 0 ? 0 : stock, null, null,
                (mask & 2048) != 0 ? 0 : description, (mask & 4096) != 0 ? 0 : rating, null,
                (mask & 16384) != 0 ? 0 : reviewCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Write order is the contract CREATOR reads back; adding a field means adding it at the
        // same position in both places.
        parcel.writeInt(this.productId);
        parcel.writeString(this.name);
        parcel.writeString(this.brand);
        parcel.writeString(this.imageUrl);
        parcel.writeInt(this.thumbnailUrl);
        parcel.writeString(this.category);
        parcel.writeString(this.color);
        parcel.writeInt(this.price);
        parcel.writeInt(this.stock);
        parcel.writeString(this.size);
        parcel.writeString(this.material);
        parcel.writeInt(this.description);
        parcel.writeInt(this.rating);
        parcel.writeString(this.sku);
        parcel.writeInt(this.reviewCount);
    }
}
