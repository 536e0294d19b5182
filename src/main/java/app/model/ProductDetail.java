/*
 * Carries a product's id and name, eight text fields, price, stock, description and sku through a
 * Parcel. writeToParcel and CREATOR use one fixed thirteen-value order. CREATOR passes the values
 * straight into the full constructor. A second constructor takes a bit mask, keeps only the id,
 * name, price and stock, and can zero or null those last three.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class ProductDetail implements Parcelable {
    public static final ParcelCreator CREATOR = new ParcelCreator();
    public final int productId;
    public final String name;
    public String brand;
    public String imageUrl;
    public String thumbnailUrl;
    public String category;
    public String color;
    public String size;
    public String material;
    public int price;
    public int stock;
    public String description;
    public String sku;

    public static final class ParcelCreator implements Creator {
        public ParcelCreator() {
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
            // Reads two strings less than the count of text fields might suggest: price and stock
            // come as two readInt calls between material and description, matching the write
            // order.
            return new ProductDetail(parcel.readInt(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readInt(), parcel.readInt(), parcel.readString(), parcel.readString());
        }

        @Override
        public Object[] newArray(int size) {
            return new ProductDetail[size];
        }
    }

    /**
     * Stores every argument as given, with no defaults applied.
     */
    public ProductDetail(int productId, String name, String brand, String imageUrl, String thumbnailUrl, String category, String color, String size, String material, int price, int stock, String description, String sku) {
        this.productId = productId;
        this.name = name;
        this.brand = brand;
        this.imageUrl = imageUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.category = category;
        this.color = color;
        this.size = size;
        this.material = material;
        this.price = price;
        this.stock = stock;
        this.description = description;
        this.sku = sku;
    }

    // Bits in mask mark arguments left at their defaults; the other text values are not kept.
    public ProductDetail(int productId, String name, String brand, String imageUrl, String thumbnailUrl, String category, String color, String size, String material, int price, int stock, String description, String sku, int mask) {
        // Bit 2 nulls name, bit 512 zeroes price and bit 1024 zeroes stock; all other text
        // arguments are dropped whatever the mask. For example, mask 1536 is 512+1024, so price
        // and stock become 0 while the id and name are kept.
        this(productId, (mask & 2) != 0 ? null : name, null, null, null, null, null, null, null,
                (mask & 512) != 0 ? 0 : price, (mask & 1024) != 0 ? 0 : stock, null, null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This order has to stay identical to the reads in CREATOR, including the two ints between
        // material and description.
        parcel.writeInt(this.productId);
        parcel.writeString(this.name);
        parcel.writeString(this.brand);
        parcel.writeString(this.imageUrl);
        parcel.writeString(this.thumbnailUrl);
        parcel.writeString(this.category);
        parcel.writeString(this.color);
        parcel.writeString(this.size);
        parcel.writeString(this.material);
        parcel.writeInt(this.price);
        parcel.writeInt(this.stock);
        parcel.writeString(this.description);
        parcel.writeString(this.sku);
    }
}
