/*
 * Checks that camera options and a complete scan result come back equal after being written to a
 * Parcel and read again through each type's CREATOR. One helper does the write, rewind and read on
 * a fresh parcel for every value. assertEquals then compares the original with the copy, so each
 * type must compare by content for the test to pass.
 */
package de.telvedex

import android.os.Parcel
import android.os.Parcelable
import de.telvedex.cameralibrary.data.CameraOptions
import de.telvedex.cameralibrary.data.OcrResult
import de.telvedex.ocrlibrary.OcrEngine
import de.telvedex.ocrlibrary.data.Entities
import de.telvedex.ocrlibrary.data.ExtractedBarcode
import de.telvedex.ocrlibrary.data.ExtractedInformation
import de.telvedex.ocrlibrary.data.OcrPattern
import de.telvedex.ocrlibrary.data.StringLabel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Apps hand these results and options between screens as Parcelables. */
@RunWith(RobolectricTestRunner::class)
class ParcelableRoundTripTest {

    /**
     * Writes with flags 0, then rewinds to position 0 before reading; without the rewind the
     * creator would start reading at the end of the written data. The finally block returns the
     * parcel to the pool even when reading throws.
     */
    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        try {
            value.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            return creator.createFromParcel(parcel)
        } finally {
            parcel.recycle()
        }
    }

    @Test
    fun optionsAndResultsSurviveTheParcel() {
        // Many flags are set to true and the patterns are custom, so a field that is dropped, or
        // read in a different order than written, makes the copy differ.
        val options = CameraOptions(
            checkBoxBarcodeList = intArrayOf(1, 16, 256),
            ocrPattern = OcrPattern(streetPattern = "str", orderNumberPattern = "[0-9O]{8}", organizationPattern = "GmbH"),
            openCV = true, onlyName = true, onlyRecipient = true, debug = true,
            option = OcrEngine.Algorithm.OnlyOrderNumber, onlyHideButtons = true, hideUI = false, strictMode = true,
        )
        assertEquals(options, roundTrip(options, CameraOptions.CREATOR))

        // Lists of one and of two elements check that list fields keep their length and order.
        val recipient = Entities(
            name = "Erika Mustermann", organization = "Muster GmbH", street = "Hauptstraße 5", postcode = "10115",
            location = "Berlin", country = "Deutschland", phone = "030 123456",
            deliveryNoteNumber = mutableListOf("LS-4711"), orderNumber = mutableListOf("12345678", "87654321"),
        )
        // Two kinds of block are mixed here, one sender-only and one recipient-only. One barcode
        // passes the third constructor argument and one leaves it out, so both flag values and
        // defaulted fields go through the parcel.
        val result = OcrResult(
            extractedInformation = arrayListOf(
                ExtractedInformation(Entities(name = "Max Absender"), isSender = true),
                ExtractedInformation(recipient, isRecipient = true),
            ),
            extractedBarcode = arrayListOf(ExtractedBarcode("CODE_128", "JJD0123456789", true), ExtractedBarcode("QR_CODE", "x")),
            stringLabel = StringLabel(87.5, "DHL"),
            rawScanResult = arrayListOf("Zeile 1", "Zeile 2"),
            isScanParseSuccess = true,
        )
        assertEquals(result, roundTrip(result, OcrResult.CREATOR))
        // A default-constructed Entities must round-trip as well, which covers whatever the
        // constructor leaves unset.
        assertEquals(Entities(), roundTrip(Entities(), Entities.CREATOR))
    }
}
