/*
 * Carries a contact's id, name and five text details between Android components by writing them to
 * a Parcel and reading them back through CREATOR. writeToParcel and the parcel constructor must
 * keep the same seven-field order.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class Contact implements Parcelable {
    /**
     * Android looks this field up by the exact name CREATOR when it rebuilds a Contact from a
     * Parcel.
     */
    public static final ParcelCreator CREATOR = new ParcelCreator();
    public final int contactId;
    public final String name;
    public String phone;
    public String email;
    public String address;
    public String city;
    public String country;

    public static final class ParcelCreator implements Creator {
        public ParcelCreator() {
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
            // Hands the parcel to the Contact parcel constructor, which reads the fields in write
            // order.
            return new Contact(parcel);
        }

        @Override
        public Object[] newArray(int size) {
            return new Contact[size];
        }
    }

    // Only the id and name are kept; the other values start empty.
    public Contact(int contactId, String name, String phone, String email, String address, String city, String country, int mask) {
        this.contactId = contactId;
        this.name = name;
        this.phone = null;
        this.email = null;
        this.address = null;
        this.city = null;
        this.country = null;
    }

    /**
     * Reads id, name, phone, email, address, city, country in exactly the order writeToParcel
     * writes them; changing one order without the other shifts every value after the change.
     */
    public Contact(Parcel parcel) {
        this.contactId = parcel.readInt();
        this.name = parcel.readString();
        this.phone = parcel.readString();
        this.email = parcel.readString();
        this.address = parcel.readString();
        this.city = parcel.readString();
        this.country = parcel.readString();
    }

    @Override
    public int describeContents() {
        // Zero states that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.contactId);
        parcel.writeString(this.name);
        parcel.writeString(this.phone);
        parcel.writeString(this.email);
        parcel.writeString(this.address);
        parcel.writeString(this.city);
        parcel.writeString(this.country);
    }
}
