/*
 * Carries twelve mutable text settings, each defaulting to an empty string, and moves them across
 * Android process or component boundaries as a Parcelable. writeToParcel flattens the fields in
 * declaration order, and CREATOR rebuilds an instance through the Parcel constructor, which reads
 * them back in that same order.
 */
package de.telvedex.ocrlibrary.data

import android.os.Parcel
import android.os.Parcelable

data class OcrPattern(
    var streetPattern: String = "",
    var postcodePattern: String = "",
    var correctNamePattern: String = "",
    var namePattern: String = "",
    var beforeNamePattern: String = "",
    var phonePattern: String = "",
    var nonWordCharacter: String = "",
    var deliveryReceiptNumberPattern: String = "",
    var orderNumberPattern: String = "",
    var removePattern: String = "",
    var nextNamePattern: String = "",
    var organizationPattern: String = ""
) : Parcelable {
    /**
     * Reads the twelve strings in exactly the order writeToParcel writes them, so adding, removing
     * or reordering a field on only one side shifts every later value into the wrong property.
     */
    constructor(parcel: Parcel) : this() {
        // The !! throws if this slot holds null, which a parcel written by writeToParcel cannot
        // contain because every field is a non-null String.
        streetPattern = parcel.readString()!!
        postcodePattern = parcel.readString()!!
        correctNamePattern = parcel.readString()!!
        namePattern = parcel.readString()!!
        beforeNamePattern = parcel.readString()!!
        phonePattern = parcel.readString()!!
        nonWordCharacter = parcel.readString()!!
        deliveryReceiptNumberPattern = parcel.readString()!!
        orderNumberPattern = parcel.readString()!!
        removePattern = parcel.readString()!!
        nextNamePattern = parcel.readString()!!
        organizationPattern = parcel.readString()!!
    }



    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(streetPattern)
        parcel.writeString(postcodePattern)
        parcel.writeString(correctNamePattern)
        parcel.writeString(namePattern)
        parcel.writeString(beforeNamePattern)
        parcel.writeString(phonePattern)
        parcel.writeString(nonWordCharacter)
        parcel.writeString(deliveryReceiptNumberPattern)
        parcel.writeString(orderNumberPattern)
        parcel.writeString(removePattern)
        parcel.writeString(nextNamePattern)
        parcel.writeString(organizationPattern)
    }

    /**
     * Returns 0 because no field is a file descriptor needing special marshalling.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes the static CREATOR field that Android looks up when it
     * unparcels this class.
     */
    companion object CREATOR : Parcelable.Creator<OcrPattern> {
        override fun createFromParcel(parcel: Parcel): OcrPattern {
            return OcrPattern(parcel)
        }

        override fun newArray(size: Int): Array<OcrPattern?> {
            return arrayOfNulls(size)
        }
    }
}
