/*
 * Holds the settings for a camera scan (the barcode types to accept, an OCR pattern, an OCR
 * algorithm and several on/off switches) and makes them Parcelable so they can travel in an Intent
 * or Bundle. writeToParcel and the Parcel constructor must stay in step, field by field and in the
 * same order, and CREATOR rebuilds instances through that constructor. equals and hashCode are
 * written out so the barcode array is compared and hashed by its content.
 */
package de.telvedex.cameralibrary.data

import android.os.Parcel
import android.os.Parcelable
import de.telvedex.cameralibrary.util.defaultBarcodeTypes
import de.telvedex.ocrlibrary.OcrEngine
import de.telvedex.ocrlibrary.data.OcrPattern

/**
 * Every field has a default, so CameraOptions() gives defaultBarcodeTypes, a fresh OcrPattern, the
 * Both algorithm and every flag off.
 */
data class CameraOptions(
    var checkBoxBarcodeList: IntArray = defaultBarcodeTypes,
    var ocrPattern: OcrPattern = OcrPattern(),
    var openCV: Boolean = false,
    var onlyName: Boolean = false,
    var onlyRecipient: Boolean = false,
    var debug: Boolean = false,
    var option: OcrEngine.Algorithm = OcrEngine.Algorithm.Both,
    var onlyHideButtons: Boolean = false,
    var hideUI: Boolean = false,
    var strictMode: Boolean = false
) : Parcelable {
    /**
     * Starts from the defaults, then overwrites each field in exactly the order writeToParcel
     * wrote them. Adding, removing or reordering a field on only one side shifts every later read.
     * The !! calls throw if the parcel holds a null array or pattern.
     */
    constructor(parcel: Parcel) : this() {
        checkBoxBarcodeList = parcel.createIntArray()!!
        ocrPattern = parcel.readParcelable(OcrPattern::class.java.classLoader)!!
        // Each Boolean travels as a byte, 1 for true and 0 for false, and any nonzero byte reads
        // back as true.
        openCV = parcel.readByte() != 0.toByte()
        onlyName = parcel.readByte() != 0.toByte()
        onlyRecipient = parcel.readByte() != 0.toByte()
        debug = parcel.readByte() != 0.toByte()
        val optionName = parcel.readString()
        // The string written from toString() is matched against each constant's name. If no
        // constant matches, firstOrNull gives null and !! throws, so Algorithm.toString() must
        // keep returning the constant's name.
        option = OcrEngine.Algorithm.values().firstOrNull { it.name == optionName }!!
        onlyHideButtons = parcel.readByte() != 0.toByte()
        hideUI = parcel.readByte() != 0.toByte()
        strictMode = parcel.readByte() != 0.toByte()
    }

    /**
     * The generated data-class equals would compare the IntArray by reference. contentEquals makes
     * options with arrays [1, 2] and [1, 2] equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as CameraOptions
        if (!checkBoxBarcodeList.contentEquals(other.checkBoxBarcodeList)) return false
        if (ocrPattern != other.ocrPattern) return false
        if (openCV != other.openCV) return false
        if (onlyName != other.onlyName) return false
        if (onlyRecipient != other.onlyRecipient) return false
        if (debug != other.debug) return false
        if (option != other.option) return false
        if (onlyHideButtons != other.onlyHideButtons) return false
        if (hideUI != other.hideUI) return false
        if (strictMode != other.strictMode) return false

        return true
    }

    /**
     * Hashes the array by content to match equals, then folds in each field as result = 31 *
     * result + hash, so equal options give equal hashes.
     */
    override fun hashCode(): Int {
        var result = checkBoxBarcodeList.contentHashCode()
        result = 31 * result + ocrPattern.hashCode()
        result = 31 * result + openCV.hashCode()
        result = 31 * result + onlyName.hashCode()
        result = 31 * result + onlyRecipient.hashCode()
        result = 31 * result + debug.hashCode()
        result = 31 * result + option.hashCode()
        result = 31 * result + onlyHideButtons.hashCode()
        result = 31 * result + hideUI.hashCode()
        result = 31 * result + strictMode.hashCode()
        return result
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeIntArray(checkBoxBarcodeList)
        parcel.writeParcelable(ocrPattern, flags)
        parcel.writeByte(if (openCV) 1 else 0)
        parcel.writeByte(if (onlyName) 1 else 0)
        parcel.writeByte(if (onlyRecipient) 1 else 0)
        parcel.writeByte(if (debug) 1 else 0)
        // Written as a name rather than an ordinal, so the read side looks the constant up by
        // name.
        parcel.writeString(option.toString())
        parcel.writeByte(if (onlyHideButtons) 1 else 0)
        parcel.writeByte(if (hideUI) 1 else 0)
        parcel.writeByte(if (strictMode) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so Android's Parcelable lookup finds it. createFromParcel delegates to the
     * Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<CameraOptions> {
        override fun createFromParcel(parcel: Parcel): CameraOptions {
            return CameraOptions(parcel)
        }

        override fun newArray(size: Int): Array<CameraOptions?> {
            return arrayOfNulls(size)
        }
    }
}
