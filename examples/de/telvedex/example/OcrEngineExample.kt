package de.telvedex.example

import android.graphics.BitmapFactory
import android.os.Looper
import de.telvedex.cameralibrary.util.defaultBarcodeTypes
import de.telvedex.ocrlibrary.OcrEngine
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.concurrent.thread

/**
 * An app's own reader built on [OcrEngine]: reads the label in examples/label.png (or the file in
 * -Dlabel) and prints the addresses, the delivery service and the barcodes it found.
 *
 * Run: mvn -o -q test -Dtest=OcrEngineExample
 */
@RunWith(RobolectricTestRunner::class)
class OcrEngineExample {

    /** Reads the results as a subclass, as CameraEngine does. */
    class LabelReader : OcrEngine() {
        init {
            // Set in init so that the types are in place before any scan; defaultBarcodeTypes
            // builds a fresh array of every key in BarcodeTypes.
            supportedBarcodes = defaultBarcodeTypes
        }

        fun printResult() {
            extractedInformation.forEach { println(it) }
            println("Paketdienst: ${finalDeliveryService.deliveryService} (${finalDeliveryService.percent.toInt()} %)")
            extractedBarcodes.forEach { println("Barcode: $it") }
        }
    }

    @Test
    fun readLabel() {
        // use closes the stream. decodeStream returns null for a file it cannot read as an image.
        val bitmap = File(System.getProperty("label", "examples/label.png")).inputStream().use(BitmapFactory::decodeStream)
        val reader = LabelReader()
        // The engine waits for the recognizers, whose results arrive on the main looper: it runs on
        // a thread of its own while this one, the main looper, delivers them.
        val scan = thread { reader.extractInformationFromImage(bitmap, rotation = 90) }
        // The loop also ends if the engine throws, because the thread dies; printResult then
        // prints whatever was gathered.
        while (scan.isAlive) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Read only after the thread has ended; seeing isAlive return false makes the thread's
        // writes visible here.
        reader.printResult()
    }
}
