package de.telvedex.example

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.ImageCapture
import de.telvedex.cameralibrary.CameraListener
import de.telvedex.cameralibrary.CameraView
import de.telvedex.cameralibrary.Phone
import de.telvedex.cameralibrary.R
import de.telvedex.cameralibrary.data.OcrResult
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/**
 * An app's scan screen with a [CameraView], run under Robolectric: the camera sees the label in
 * examples/label.png (or the file in -Dcamerax.image), the user presses the capture button, takes
 * the dialog over, and the listener prints the [OcrResult]. With -DopenCV=true the view straightens
 * the label with OpenCV first.
 *
 * Run: mvn -o -q test -Dtest=CameraViewExample
 */
@RunWith(RobolectricTestRunner::class)
class CameraViewExample {

    /** The app's activity: a CameraView with its buttons, as `<CameraView app:hideUI="false" app:openCV="…"/>` in a layout. */
    class ScanActivity : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // The attributes stand in for the layout's. hideUI "false" keeps the buttons, so
            // imgCapture exists for the test; openCV defaults to "false".
            val attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.hideUI, "false")
                .addAttribute(R.attr.openCV, System.getProperty("openCV", "false")).build()
            val cameraView = CameraView(this, attributes)
            cameraView.addCameraListener(object : CameraListener {
                // Called only after the user has taken the result over in the dialog.
                override fun onPictureTaken(ocrResult: OcrResult) = print(ocrResult)

                // Progress runs from 0 to 1 and is truncated: 0.456 prints 45 %.
                override fun onProgress(progress: Float) = println("Fortschritt: ${(progress * 100).toInt()} %")
            })
            setContentView(cameraView)
        }

        private fun print(result: OcrResult) {
            result.extractedInformation.forEach { information ->
                val role = when {
                    information.isSender -> "Absender"
                    information.isRecipient -> "Empfänger"
                    else -> "Adresse"
                }
                val entities = information.extractedEntities
                // Trimming drops the stray space when postcode or location is missing. If both are
                // empty, "" is left, which the filter removes.
                val fields = with(entities) { listOf(name, organization, street, "$postcode $location".trim(), country, phone) }
                println("$role: ${fields.filter { it.isNotBlank() }.joinToString(", ")}")
            }
            // The percentage is truncated, not rounded.
            println("Paketdienst: ${result.stringLabel.deliveryService} (${result.stringLabel.percent.toInt()} %)")
            result.extractedBarcode.forEach { println("Barcode: $it") }
        }
    }

    @Test
    fun scanLabel() {
        // Set only when absent, so -Dcamerax.image takes precedence.
        if (System.getProperty(ImageCapture.IMAGE_PROPERTY) == null) {
            System.setProperty(ImageCapture.IMAGE_PROPERTY, "examples/label.png")
        }
        val activity = Phone.start(ScanActivity::class.java)
        activity.findViewById<View>(R.id.imgCapture)!!.performClick()
        // The positive button takes the dialog's result over, which triggers onPictureTaken.
        Phone.awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Listener callbacks posted to the main looper run here, before the test returns.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
