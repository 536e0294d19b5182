/*
 * Holds an outfit's id, title, style count and a list of ClosetOutfit, and passes it through a
 * Parcel. The scalar values are written first and the typed list last. CREATOR rebuilds the outfit
 * with mask 8, so it has an empty list, and then reads the list elements into it.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class Outfit implements Parcelable {
    public static final ParcelCreator CREATOR = new ParcelCreator();
    public final int outfitId;
    public String title;
    public int styleCount;
    public ArrayList<ClosetOutfit> outfits;

    public static final class ParcelCreator implements Creator {
        public ParcelCreator() {
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
            // Mask 8 gives outfits a new empty list, which must exist before readTypedList fills
            // it.
            Outfit outfit = new Outfit(parcel.readInt(), parcel.readString(), parcel.readInt(), null, 8);
            // Reads the list in the position where writeToParcel writes it, after the three scalar
            // values.
            parcel.readTypedList(outfit.outfits, ClosetOutfit.CREATOR);
            return outfit;
        }

        @Override
        public Object[] newArray(int size) {
            return new Outfit[size];
        }
    }

    // With mask bit 8 the list starts empty; the passed list is not used.
    public Outfit(int outfitId, String title, int styleCount, ArrayList<ClosetOutfit> outfits, int mask) {
        // Without bit 8, outfits is null.
        ArrayList<ClosetOutfit> outfitList = (mask & 8) != 0 ? new ArrayList<>() : null;
        this.outfitId = outfitId;
        this.title = title;
        this.styleCount = styleCount;
        this.outfits = outfitList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.outfitId);
        parcel.writeString(this.title);
        parcel.writeInt(this.styleCount);
        // Written last so that CREATOR can read the three scalar values before the list.
        parcel.writeTypedList(this.outfits);
    }
}
