/*
 * Mutable model of one closet item that moves between screens as a Parcelable. writeToParcel
 * writes the twelve constructor fields in declaration order, then type and name. CREATOR reads
 * them back in exactly that order, ints with readInt and strings with readString, and null strings
 * survive the round trip. A new field must be written and read at the same position on both sides,
 * or every later value shifts.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable

/** One piece of clothing in a closet category (the items of Outfit.outfits). */
class ClosetOutfit(
    var id: Int = 0,
    var categoryId: Int = 0,
    var imageUrl: String? = null,
    var color: Int = 0,
    var size: String? = null,
    var purchasePlace: String? = null,
    var brand: String? = null,
    var cost: String? = null,
    var purchaseDate: String? = null,
    var wearCount: Int = 0,
    var open: Int = 0,
    var wdate: String? = null
) : Parcelable {
    // Set for an item not yet in the closet (e.g. 1: picked from a coordi pick or a feed).
    var type: Int = 0
    var name: String? = null

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(categoryId)
        parcel.writeString(imageUrl)
        parcel.writeInt(color)
        parcel.writeString(size)
        parcel.writeString(purchasePlace)
        parcel.writeString(brand)
        parcel.writeString(cost)
        parcel.writeString(purchaseDate)
        parcel.writeInt(wearCount)
        parcel.writeInt(open)
        parcel.writeString(wdate)
        // type and name are not constructor parameters, so they are written last and CREATOR sets
        // them after construction, inside apply.
        parcel.writeInt(type)
        parcel.writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ClosetOutfit> {
            override fun createFromParcel(parcel: Parcel): ClosetOutfit =
                ClosetOutfit(parcel.readInt(), parcel.readInt(), parcel.readString(), parcel.readInt(),
                    parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
                    parcel.readString(), parcel.readInt(), parcel.readInt(), parcel.readString()).apply {
                    type = parcel.readInt()
                    name = parcel.readString()
                }

            // Required by Parcelable.Creator for typed arrays; every entry starts as null.
            override fun newArray(size: Int): Array<ClosetOutfit?> = arrayOfNulls(size)
        }
    }
}
