package de.telvedex.ocrlibrary.data

import android.os.Parcel
import android.os.Parcelable

/**
 * The entities read from one address block, or the numbers read in the Only* modes. An empty
 * instance equals `Entities()`, which callers use to tell that nothing was entered.
 */
data class Entities(
    var name: String = "",
    var organization: String = "",
    var street: String = "",
    var postcode: String = "",
    var location: String = "",
    var country: String = "",
    var phone: String = "",
    var deliveryNoteNumber: MutableList<String> = mutableListOf(),
    var orderNumber: MutableList<String> = mutableListOf()
) : Parcelable {

    /**
     * Fields are read in the order writeToParcel writes them: the seven strings, then the two
     * lists.
     */
    constructor(parcel: Parcel) : this() {
        // The !! throws on a null string; writeToParcel always writes the non-null fields.
        name = parcel.readString()!!
        organization = parcel.readString()!!
        street = parcel.readString()!!
        postcode = parcel.readString()!!
        location = parcel.readString()!!
        country = parcel.readString()!!
        phone = parcel.readString()!!
        // readStringList clears the list before filling it, so the defaults do not add up with the
        // read entries.
        parcel.readStringList(deliveryNoteNumber)
        parcel.readStringList(orderNumber)
    }

    /**
     * This order must match the Parcel constructor exactly; a mismatch shifts every field after
     * it.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(organization)
        parcel.writeString(street)
        parcel.writeString(postcode)
        parcel.writeString(location)
        parcel.writeString(country)
        parcel.writeString(phone)
        parcel.writeStringList(deliveryNoteNumber)
        parcel.writeStringList(orderNumber)
    }

    override fun describeContents(): Int {
        // 0, since no file descriptors are written.
        return 0
    }

    /**
     * Android looks the Creator up under the name CREATOR, so the companion must keep that name.
     */
    companion object CREATOR : Parcelable.Creator<Entities> {
        override fun createFromParcel(parcel: Parcel): Entities {
            return Entities(parcel)
        }

        override fun newArray(size: Int): Array<Entities?> {
            return arrayOfNulls(size)
        }
    }
}
