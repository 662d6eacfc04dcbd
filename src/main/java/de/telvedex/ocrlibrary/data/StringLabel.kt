/*
 * Pairs a Double percentage with a delivery-service string and makes the pair Parcelable, writing
 * the double before the string and reading them back in that order.
 */
package de.telvedex.ocrlibrary.data

import android.os.Parcel
import android.os.Parcelable

data class StringLabel(
    var percent: Double = 0.0,
    var deliveryService: String = ""
) : Parcelable {

    /**
     * The read order must mirror writeToParcel, and !! throws if the string slot is null.
     */
    constructor(parcel: Parcel) : this() {
        percent = parcel.readDouble()
        deliveryService = parcel.readString()!!
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(percent)
        parcel.writeString(deliveryService)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<StringLabel> {
        override fun createFromParcel(parcel: Parcel): StringLabel {
            return StringLabel(parcel)
        }

        override fun newArray(size: Int): Array<StringLabel?> {
            return arrayOfNulls(size)
        }
    }
}
