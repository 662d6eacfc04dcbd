/*
 * Holds one decoded barcode with its symbology and a flag that marks it as the final tracking
 * number, and makes it Parcelable. writeToParcel writes the symbology, then the barcode, then the
 * flag. The Parcel constructor, reached through CREATOR, reads them back in that same order, so
 * changing one order without the other misaligns every later field.
 */
package de.telvedex.ocrlibrary.data

import android.os.Build
import android.os.Parcel
import android.os.Parcelable

data class ExtractedBarcode(var symbology: String = "",
                            var barcode: String = "",
                            var isFinalTrackingNumber: Boolean = false) :
    Parcelable {
   constructor(parcel: Parcel): this(){
      symbology = parcel.readString() as String
      barcode = parcel.readString() as String
      // The flag is written as 0 or 1 with writeByte. On Android 10 and later it is read back with
      // readBoolean; on older versions any nonzero int counts as true.
      isFinalTrackingNumber = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
         parcel.readBoolean()
      else
         parcel.readInt() != 0
   }

   override fun toString(): String {
      // For example, barcode 123 with symbology QR prints as "123 (QR) (TN)" when flagged and as
      // "123 (QR)" otherwise.
      return if (isFinalTrackingNumber)
         "$barcode ($symbology) (TN)"
      else
         "$barcode ($symbology)"
   }

   override fun describeContents(): Int {
      return 0
   }

   override fun writeToParcel(parcel: Parcel, flags: Int) {
      with(parcel) {
         writeString(symbology)
         writeString(barcode)
         writeByte(if (isFinalTrackingNumber) 1 else 0)
      }
   }

   companion object CREATOR : Parcelable.Creator<ExtractedBarcode> {
      override fun createFromParcel(parcel: Parcel): ExtractedBarcode {
         return ExtractedBarcode(parcel)
      }

      override fun newArray(size: Int): Array<ExtractedBarcode?> {
         return arrayOfNulls(size)
      }
   }
}
