/*
 * Runs OcrEngine under Robolectric on generated labels. label() paints text lines on a white
 * bitmap and draws Code 128 barcodes pixel by pixel from a ZXing BitMatrix. The Engine subclass
 * exposes the engine's protected results and runs each scan off the test thread. It must, because
 * the Task stub posts every recognition result to the main looper, and only the test thread
 * advances that looper. An engine keeps its results across reads until clearExtraction. The
 * patterns live in OcrEngine's companion and are shared by all tests, so a test that changes one
 * restores it.
 */
package de.telvedex.ocrlibrary

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import com.google.mlkit.vision.barcode.Barcode
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import de.telvedex.ocrlibrary.OcrEngine.Algorithm
import de.telvedex.ocrlibrary.data.Entities
import de.telvedex.ocrlibrary.data.OcrPattern
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread

/** Labels drawn here are read by OcrEngine through the ML Kit stand-in (tesseract and ZXing). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OcrEngineTest {

    /** Reads the engine's results as a subclass, as CameraEngine does. */
    private class Engine : OcrEngine() {
        init {
            supportedBarcodes = intArrayOf(Barcode.FORMAT_CODE_128)
        }

        val information get() = extractedInformation
        val service get() = finalDeliveryService.deliveryService
        val barcodes get() = extractedBarcodes.map { it.barcode to it.isFinalTrackingNumber }

        /** The engine blocks until the main looper delivers, so it runs on a thread of its own. */
        fun read(bitmap: Bitmap, option: Algorithm = Algorithm.Both, strict: Boolean = false) {
            // The scan cannot run on the test thread: only that thread idles the main looper, and
            // the results are delivered there, so the scan would wait for them forever.
            val scan = thread { extractInformationFromImage(bitmap, option, strictMode = strict) }
            while (scan.isAlive) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }
    }

    /** A white label of the preview's size times [scale], each text at its baseline y, barcodes below. */
    private fun label(vararg lines: Pair<Int, String>, barcodes: List<String> = listOf(), scale: Int = 1): Bitmap {
        val bitmap = Bitmap.createBitmap(1080 * scale, 1920 * scale, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        val paint = Paint().apply { textSize = 40f; isAntiAlias = true }
        // Only x and the bitmap size follow scale. y is used as given and the text size stays 40,
        // so a scaled label passes y values already in scaled pixels, as the last test does with
        // lines up to 1100.
        lines.forEach { (y, text) -> canvas.drawText(text, 100f * scale, y.toFloat(), paint) }
        barcodes.forEachIndexed { i, value ->
            val matrix = MultiFormatWriter().encode(value, BarcodeFormat.CODE_128, 800, 200)
            for (x in 0 until matrix.width) for (y in 0 until matrix.height)
                // Each set module becomes one black pixel, and barcode i starts at y = 1000 +
                // 400i: the first covers 1000 to 1199, the second 1400 to 1599. At scale 1 a third
                // would reach 1999, past the 1920-pixel height, and setPixel would throw.
                if (matrix[x, y]) bitmap.setPixel(100 + x, 1000 + 400 * i + y, Color.BLACK)
        }
        return bitmap
    }

    private fun address(name: String, street: String, postcode: String, location: String) =
        Entities(name = name, street = street, postcode = postcode, location = location)

    @Test
    fun firstAddressIsSenderSecondRecipientAndServiceFromText() {
        val engine = Engine()
        engine.read(label(100 to "DHL", 280 to "Max Mustermann", 340 to "Musterweg 12", 400 to "12345 Musterstadt",
            640 to "Erika Beispielfrau", 700 to "Hauptstrasse 5", 760 to "54321 Beispielort"))

        // Destructuring a List takes its first two elements and throws if fewer than two records
        // were extracted.
        val (sender, recipient) = engine.information
        assertEquals(address("Max Mustermann", "Musterweg 12", "12345", "Musterstadt"), sender.extractedEntities)
        assertEquals(true to false, sender.isSender to sender.isRecipient)
        assertEquals(address("Erika Beispielfrau", "Hauptstrasse 5", "54321", "Beispielort"), recipient.extractedEntities)
        assertEquals(false to true, recipient.isSender to recipient.isRecipient)
        assertEquals("DHL", engine.service)
    }

    @Test
    fun serviceFromTrackingNumberOrBarcodeLengthAndClearExtraction() {
        val engine = Engine()
        engine.read(label(barcodes = listOf("JJD000390007101234567", "4711")), Algorithm.BarcodeOnly)
        assertEquals("DHL", engine.service)
        assertEquals(listOf("JJD000390007101234567" to true, "4711" to false), engine.barcodes)

        // Without the reset the DHL score of 100 would keep the service.
        engine.clearExtraction()
        engine.read(label(barcodes = listOf("0123456789012345678901234567")), Algorithm.BarcodeOnly)
        assertEquals("DPD", engine.service)
        assertEquals(listOf("0123456789012345678901234567" to true), engine.barcodes)
    }

    @Test
    fun deliveryNoteAndOrderNumbersStrictAndNot() {
        val engine = Engine()
        val numbers = label(100 to "Lieferschein Nr. 12345678", 160 to "87654321",
            300 to "Bestellnummer: BE12345678", 360 to "BEO1234567")
        // Clears first because the engine keeps earlier results; single() then demands exactly one
        // record per read.
        fun read(option: Algorithm, strict: Boolean): Entities {
            engine.clearExtraction()
            engine.read(numbers, option, strict)
            return engine.information.single().extractedEntities
        }
        // Without strict mode a digit run is expected from each of the four lines in top-down
        // order. This includes a repeat of 12345678 from BE12345678 and 1234567 from the O-spelled
        // line.
        assertEquals(listOf("12345678", "87654321", "12345678", "1234567"), read(Algorithm.OnlyDeliveryNoteNumber, false).deliveryNoteNumber)
        // In strict mode, here and for order numbers below, only the line holding nothing but the
        // number is expected to count, not the captioned one.
        assertEquals(listOf("87654321"), read(Algorithm.OnlyDeliveryNoteNumber, true).deliveryNoteNumber)
        assertEquals(listOf("BE12345678", "BE01234567"), read(Algorithm.OnlyOrderNumber, false).orderNumber)
        assertEquals(listOf("BE01234567"), read(Algorithm.OnlyOrderNumber, true).orderNumber)
    }

    @Test
    fun aResultThatArrivesBeforeTheScanWaitsStillReleasesIt() {
        val engine = Engine()
        val lock = OcrEngine::class.java.getDeclaredField("lock").apply { isAccessible = true }.get(engine) as ReentrantLock
        // Holding the engine's lock keeps the scan thread from its wait until the barcode result has come.
        lock.lock()
        // Calls the engine directly rather than read(), which would loop until the scan ends and
        // so never reach the unlock. The thread is a daemon so a scan left hanging cannot keep the
        // JVM alive.
        val scan = thread(isDaemon = true) { engine.extractInformationFromImage(label(barcodes = listOf("4711")), Algorithm.BarcodeOnly) }
        val deadline = System.currentTimeMillis() + 30_000
        // A barcode appears here once its listener has run on the main looper, while the scan
        // thread is still held at the lock.
        while (engine.barcodes.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        lock.unlock()
        while (scan.isAlive && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertFalse(scan.isAlive)
    }

    @Test
    fun setPatternReplacesGivenPatternsOnly() {
        // Both patterns are companion fields shared by every engine and test, so the old order
        // pattern is put back in finally.
        val order = OcrEngine.orderNumberPattern
        val street = OcrEngine.streetPattern
        try {
            Engine().setPattern(OcrPattern(orderNumberPattern = "AB\\d{6}"))
            assertEquals("AB\\d{6}", OcrEngine.orderNumberPattern.pattern)
            // Neither Kotlin's Regex nor Java's Pattern overrides equals, so this passes only if
            // the very same street pattern object is still in place.
            assertEquals(street, OcrEngine.streetPattern)
        } finally {
            OcrEngine.orderNumberPattern = order
        }
    }

    @Test
    fun recipientMissedByFullPassIsReadInServiceArea() {
        // Twice the preview size: the DHL recipient area is (134, 520) to (1512, 1012). Its lines lie
        // so far apart that the full pass reads them as separate blocks; "Deutschland" lies below it.
        val engine = Engine()
        engine.read(label(100 to "DHL", 250 to "Max Mustermann", 300 to "Musterweg 12", 350 to "12345 Musterstadt",
            600 to "Erika Beispiel", 800 to "Hauptstrasse 5", 980 to "54321 Beispielort", 1100 to "Deutschland", scale = 2))

        val recipient = engine.information.single { it.isRecipient }
        assertEquals(address("Erika Beispiel", "Hauptstrasse 5", "54321", "Beispielort"), recipient.extractedEntities)
        assertEquals(listOf(true, false), engine.information.map { it.isSender })
    }
}
