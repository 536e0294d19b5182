/*
 * Parcelable data class for a liked or viewed store product. The parcel order is the constructor
 * order, and CREATOR passes each read straight into the constructor, so the write list and the
 * read list must change together. Every property is in the constructor, so copy, equals and
 * hashCode cover all of them.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable

/** A store product the user liked or viewed; equal when all fields are equal. */
data class LikeItem(
    var id: Int = 0,
    var affiliateId: Int = 0,
    var title: String? = null,
    var url: String? = null,
    var image: String? = null,
    var width: Int = 0,
    var height: Int = 0,
    var price: Int? = null,
    var salePrice: Int? = null,
    var pattern: String? = null,
    var hosting: String? = null,
    var sitename: String? = null,
    var thumbnail: String? = null
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(affiliateId)
        parcel.writeString(title)
        parcel.writeString(url)
        parcel.writeString(image)
        parcel.writeInt(width)
        parcel.writeInt(height)
        // price and salePrice are nullable, so writeValue stores a type tag with each value and a
        // null survives the round trip.
        parcel.writeValue(price)
        parcel.writeValue(salePrice)
        parcel.writeString(pattern)
        parcel.writeString(hosting)
        parcel.writeString(sitename)
        parcel.writeString(thumbnail)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LikeItem> {
            override fun createFromParcel(parcel: Parcel): LikeItem = LikeItem(
                parcel.readInt(), parcel.readInt(), parcel.readString(), parcel.readString(),
                parcel.readString(), parcel.readInt(), parcel.readInt(),
                parcel.readValue(Int::class.java.classLoader) as Int?, parcel.readValue(Int::class.java.classLoader) as Int?,
                parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString())

            override fun newArray(size: Int): Array<LikeItem?> = arrayOfNulls(size)
        }
    }
}
