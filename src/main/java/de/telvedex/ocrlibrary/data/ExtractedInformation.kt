/*
 * Bundles the extracted Entities with two flags for whether they belong to a sender or a
 * recipient, and makes the bundle Parcelable. writeToParcel writes the nested Entities first, then
 * isSender, then isRecipient. The Parcel constructor, reached through CREATOR, reads them in that
 * order, so both sides must change together. The flags are independent, so both may be true or
 * both false.
 */
package de.telvedex.ocrlibrary.data

import android.os.Build
import android.os.Parcel
import android.os.Parcelable

data class ExtractedInformation(var extractedEntities: Entities = Entities(),
                                var isSender: Boolean = false,
                                var isRecipient: Boolean = false) :
    Parcelable {
   constructor(parcel: Parcel): this() {
      // Using the Entities class's own loader lets the nested parcelable be resolved. The cast
      // expects a non-null Entities to have been written.
      extractedEntities = parcel.readParcelable<Entities>(Entities::class.java.classLoader) as Entities
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
         isSender = parcel.readBoolean()
         isRecipient = parcel.readBoolean()
      } else {
         isSender = parcel.readInt() != 0
         isRecipient = parcel.readInt() != 0
      }
   }

   override fun toString(): String {
      return "Entities = $extractedEntities, isSender = $isSender, isRecipient = $isRecipient"
   }

   override fun describeContents(): Int {
      return 0
   }

   override fun writeToParcel(parcel: Parcel, flags: Int) {
      // The flags value is passed on to Entities' own write.
      parcel.writeParcelable(extractedEntities, flags)
      parcel.writeByte(if (isSender) 1 else 0)
      parcel.writeByte(if (isRecipient) 1 else 0)
   }

   companion object CREATOR : Parcelable.Creator<ExtractedInformation> {
      override fun createFromParcel(parcel: Parcel): ExtractedInformation {
         return ExtractedInformation(parcel)
      }

      override fun newArray(size: Int): Array<ExtractedInformation?> {
         return arrayOfNulls(size)
      }
   }
}
