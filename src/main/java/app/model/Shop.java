/*
 * Carries a shop's id, contact texts, hours, rating, review count, links, category and distance
 * through a Parcel. writeToParcel and CREATOR use the same thirteen-value order and feed the full
 * constructor. The other two constructors delegate to it: one keeps only the id, and one takes a
 * bit mask that drops every text value and can zero chosen numbers.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class Shop implements Parcelable {
    public static final ParcelCreator CREATOR = new ParcelCreator();
    public final int shopId;
    public String name;
    public String address;
    public String phone;
    public String email;
    public int openHour;
    public int closeHour;
    public int rating;
    public int reviewCount;
    public String logoUrl;
    public String website;
    public String category;
    public int distance;

    public static final class ParcelCreator implements Creator {
        public ParcelCreator() {
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
            // Reads in write order: an int, four strings, four ints, three strings and a final
            // int.
            return new Shop(parcel.readInt(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readInt());
        }

        @Override
        public Object[] newArray(int size) {
            return new Shop[size];
        }
    }

    /**
     * Stores every argument as given, with no defaults applied.
     */
    public Shop(int shopId, String name, String address, String phone, String email, int openHour, int closeHour, int rating, int reviewCount, String logoUrl, String website, String category, int distance) {
        this.shopId = shopId;
        this.name = name;
        this.address = address;
        this.phone = phone;
        this.email = email;
        this.openHour = openHour;
        this.closeHour = closeHour;
        this.rating = rating;
        this.reviewCount = reviewCount;
        this.logoUrl = logoUrl;
        this.website = website;
        this.category = category;
        this.distance = distance;
    }

    /** A shop with only its id; the other fields start empty (the store lists fill them). */
    public Shop(int shopId) {
        this(shopId, null, null, null, null, 0, 0, 0, 0, null, null, null, 0);
    }

    // Bits in mask mark arguments left at their defaults; the text values are not kept.
    public Shop(int shopId, String name, String address, String phone, String email, int openHour, int closeHour, int rating, int reviewCount, String logoUrl, String website, String category, int distance, int mask) {
        // Bits follow parameter positions: 32 openHour, 64 closeHour, 128 rating, 256 reviewCount
        // and 4096 distance. For example, mask 96 is 32+64, so both hours become 0. shopId is
        // always kept and every text value becomes null.
        this(shopId, null, null, null, null, (mask & 32) != 0 ? 0 : openHour, (mask & 64) != 0 ? 0 : closeHour,
                (mask & 128) != 0 ? 0 : rating, (mask & 256) != 0 ? 0 : reviewCount, null, null, null,
                (mask & 4096) != 0 ? 0 : distance);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Write order is the contract CREATOR reads back; the two sides must change together.
        parcel.writeInt(this.shopId);
        parcel.writeString(this.name);
        parcel.writeString(this.address);
        parcel.writeString(this.phone);
        parcel.writeString(this.email);
        parcel.writeInt(this.openHour);
        parcel.writeInt(this.closeHour);
        parcel.writeInt(this.rating);
        parcel.writeInt(this.reviewCount);
        parcel.writeString(this.logoUrl);
        parcel.writeString(this.website);
        parcel.writeString(this.category);
        parcel.writeInt(this.distance);
    }
}
