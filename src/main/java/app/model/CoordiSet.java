/*
 * Holds a set's id, name, note, status and tag plus a list of CoordiItem, and passes it through a
 * Parcel. The five scalar values are written first and the typed item list last. CREATOR rebuilds
 * the set with an empty list and then fills that list from the parcel. The masked constructor
 * decides both the defaults and whether the list exists at all.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class CoordiSet implements Parcelable {
    public static final ParcelCreator CREATOR = new ParcelCreator();
    public int setId;
    public String name;
    public String note;
    public int status;
    public String tag;
    public ArrayList<CoordiItem> coordiItems;

    public static final class ParcelCreator implements Creator {
        public ParcelCreator() {
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
            // A null list with mask 32 makes coordiItems a new empty list, which readTypedList
            // below then fills; it has to exist before that call.
            CoordiSet coordiSet = new CoordiSet(parcel.readInt(), parcel.readString(), parcel.readString(), parcel.readInt(), parcel.readString(), null, 32);
            // Reads the item list last, matching writeTypedList at the end of writeToParcel, and
            // builds each element with CoordiItem.CREATOR.
            parcel.readTypedList(coordiSet.coordiItems, CoordiItem.CREATOR);
            return coordiSet;
        }

        @Override
        public Object[] newArray(int size) {
            return new CoordiSet[size];
        }
    }

    // Bits in mask mark arguments left at their defaults; with bit 32 the item list starts empty.
    public CoordiSet(int setId, String name, String note, int status, String tag, ArrayList<CoordiItem> items, int mask) {
        setId = (mask & 1) != 0 ? 0 : setId;
        name = (mask & 2) != 0 ? null : name;
        note = (mask & 4) != 0 ? null : note;
        status = (mask & 8) != 0 ? 0 : status;
        tag = (mask & 16) != 0 ? null : tag;
        // The items argument is never stored: with bit 32 the field gets a new empty list, and
        // without it coordiItems is null.
        ArrayList<CoordiItem> itemList = (mask & 32) != 0 ? new ArrayList<>() : null;
        this.setId = setId;
        this.name = name;
        this.note = note;
        this.status = status;
        this.tag = tag;
        this.coordiItems = itemList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.setId);
        parcel.writeString(this.name);
        parcel.writeString(this.note);
        parcel.writeInt(this.status);
        parcel.writeString(this.tag);
        parcel.writeTypedList(this.coordiItems);
    }

    public CoordiSet(int setId, String name, String note, int status, String tag) {
        // Mask 32 keeps the five given values and starts an empty item list.
        this(setId, name, note, status, tag, null, 32);
    }

    public CoordiSet() {
        // Mask 63 is 1+2+4+8+16+32, so every value is zero or null and the item list starts empty.
        this(0, null, null, 0, null, null, 63);
    }
}
