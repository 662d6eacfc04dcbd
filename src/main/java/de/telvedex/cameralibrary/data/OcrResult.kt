/*
 * Bundles what one scan produced as a Parcelable: extracted information entries, extracted
 * barcodes, a string label, the raw scanned strings and a flag for whether parsing succeeded.
 * writeToParcel and the Parcel constructor move these five fields in the same order, and CREATOR
 * rebuilds an instance through that constructor. equals and hashCode cover all five fields.
 */
package de.telvedex.cameralibrary.data

import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import de.telvedex.ocrlibrary.data.ExtractedBarcode
import de.telvedex.ocrlibrary.data.ExtractedInformation
import de.telvedex.ocrlibrary.data.StringLabel

data class OcrResult(
    var extractedInformation: ArrayList<ExtractedInformation> = arrayListOf(),
    var extractedBarcode: ArrayList<ExtractedBarcode> = arrayListOf(),
    var stringLabel: StringLabel = StringLabel(),
    var rawScanResult: ArrayList<String> = arrayListOf(),
    var isScanParseSuccess: Boolean = false

) : Parcelable {
    /**
     * readList and readStringList append into the lists that the default constructor just created
     * empty, so afterwards they hold exactly the parceled items. The read order must match
     * writeToParcel.
     */
    constructor(parcel: Parcel) : this() {
        parcel.readList(extractedInformation, ExtractedInformation::class.java.classLoader)
        parcel.readList(extractedBarcode, ExtractedBarcode::class.java.classLoader)
        // !! throws if the parcel held a null label.
        stringLabel = parcel.readParcelable(StringLabel::class.java.classLoader)!!
        parcel.readStringList(rawScanResult)
        // The flag is written with writeByte as 1 or 0. From Android Q on, readBoolean reads it
        // back; earlier versions read it as an int and compare it to zero, so both read 1 as true.
        isScanParseSuccess = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            parcel.readBoolean()
        } else {
            parcel.readInt() != 0
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeList(extractedInformation)
        parcel.writeList(extractedBarcode)
        parcel.writeParcelable(stringLabel, flags)
        parcel.writeStringList(rawScanResult)
        parcel.writeByte(if (isScanParseSuccess) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Lists compare element by element, so two results with the same items in the same order are
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OcrResult) return false

        if (this.extractedInformation != other.extractedInformation) return false
        if (this.extractedBarcode != other.extractedBarcode) return false
        if (this.stringLabel != other.stringLabel) return false
        if (this.rawScanResult != other.rawScanResult) return false

        return this.isScanParseSuccess == other.isScanParseSuccess
    }

    /**
     * Folds each field in as result = 31 * result + hash and counts the flag as 1 or 0. For
     * example, a running value of 10 becomes 311 with isScanParseSuccess true and 310 with it
     * false.
     */
    override fun hashCode(): Int {
        var result = extractedInformation.hashCode()
        result = 31 * result + extractedBarcode.hashCode()
        result = 31 * result + stringLabel.hashCode()
        result = 31 * result + rawScanResult.hashCode()
        result = 31 * result + if (isScanParseSuccess) 1 else 0
        return result
    }

    /**
     * Named CREATOR for Android's Parcelable lookup. newArray returns a null-filled array of the
     * requested size.
     */
    companion object CREATOR : Parcelable.Creator<OcrResult> {
        override fun createFromParcel(parcel: Parcel): OcrResult {
            return OcrResult(parcel)
        }

        override fun newArray(size: Int): Array<OcrResult?> {
            return arrayOfNulls(size)
        }
    }
}
