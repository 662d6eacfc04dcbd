/*
 * Drives CameraView inside a Robolectric activity the way an app would use it. Each test calls
 * open: it points the camera at a picture file through a system property and builds the view in
 * code or from XML attributes. It then registers a listener that records results and progress into
 * the shared lists and idles the main looper. A scan starts with a click or makePicture, and
 * Phone.awaitDialog waits for the review dialog. Helpers press dialog buttons by their German
 * captions and search the view tree for widgets. Results and progress keep growing across open
 * calls within one test, so later checks read the last entry.
 */
package de.telvedex.cameralibrary

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.view.children
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.Code128Writer
import de.telvedex.cameralibrary.data.CameraOptions
import de.telvedex.cameralibrary.data.OcrResult
import de.telvedex.ocrlibrary.OcrEngine.Algorithm
import de.telvedex.ocrlibrary.data.Entities
import de.telvedex.ocrlibrary.data.ExtractedBarcode
import de.telvedex.ocrlibrary.data.ExtractedInformation
import de.telvedex.ocrlibrary.data.StringLabel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs

/** CameraView as an app uses it: in an activity, with a listener, the camera showing a label. */
@RunWith(RobolectricTestRunner::class)
class CameraViewTest {
    /**
     * Replaced on every open call; click, shows and the visibility checks always act on the latest
     * activity and view.
     */
    private lateinit var activity: AppCompatActivity
    private lateinit var view: CameraView
    /**
     * CopyOnWriteArrayList lets the test thread read these lists while listener callbacks add to
     * them from another thread.
     */
    private val results = CopyOnWriteArrayList<OcrResult>()
    private val progress = CopyOnWriteArrayList<Float>()

    @Test
    fun attributesAndSetOptionsShapeTheView() {
        // An enum attribute is given as its ordinal in string form. With an option set and hideUI
        // false, all five controls show and the screen is locked to portrait.
        open(null, R.attr.option to Algorithm.OnlyDeliveryNoteNumber.ordinal.toString(), R.attr.hideUI to "false")
        assertVisibility(View.VISIBLE, R.id.imgCapture, R.id.imgFlashlight, R.id.backButton, R.id.rectangle, R.id.cameraBottomView)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        // The rectangle is 250 density-independent pixels tall, so at density 1.0 it must measure
        // exactly 250 px.
        assertEquals(250 * activity.resources.displayMetrics.density, view.findViewById<View>(R.id.rectangle)!!.height.toFloat())

        // Built in code without attributes, the view hides all five controls and leaves the
        // orientation to the user.
        open(null)
        assertVisibility(View.GONE, R.id.imgCapture, R.id.imgFlashlight, R.id.backButton, R.id.rectangle, R.id.cameraBottomView)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.requestedOrientation)

        // onlyHideButtons hides only the capture and flash buttons and makes the bottom bar
        // INVISIBLE rather than GONE, so the bar still takes up its space.
        view.setOptions(CameraOptions(option = Algorithm.ScanOnly, onlyHideButtons = true))
        assertVisibility(View.VISIBLE, R.id.backButton, R.id.rectangle)
        assertVisibility(View.GONE, R.id.imgCapture, R.id.imgFlashlight)
        assertVisibility(View.INVISIBLE, R.id.cameraBottomView)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)

        // hideUI followed by default options checks that a later setOptions call shows again what
        // an earlier one hid.
        view.setOptions(CameraOptions(hideUI = true))
        view.setOptions(CameraOptions())
        assertVisibility(View.VISIBLE, R.id.imgCapture, R.id.imgFlashlight, R.id.backButton, R.id.rectangle,
            R.id.cameraBottomView, R.id.progressBar, R.id.versionCode)
    }

    @Test
    fun takeoverHandsTheEditedBlocksWithTheirOwnFlagsToEveryListener() {
        open(THREE_ADDRESSES, R.attr.hideUI to "false")
        val second = CopyOnWriteArrayList<OcrResult>()
        val removed = CopyOnWriteArrayList<OcrResult>()
        // The second listener must receive the same result; the one added and then removed must
        // receive nothing.
        view.addCameraListener(collector(second, CopyOnWriteArrayList()))
        collector(removed, CopyOnWriteArrayList()).let { view.addCameraListener(it); view.removeCameraListener(it) }
        click(R.id.imgCapture)
        val dialog = Phone.awaitDialog()
        // The capture button reports 0, 0.3, 0.6 and 1 before the dialog opens; the final 0
        // checked later arrives after the takeover.
        assertEquals(listOf(0f, 0.3f, 0.6f, 1f), progress)

        // Only the first block is edited: its name is changed and its spinner at position 4 is
        // reset to 0, so its postcode comes back empty.
        dialog.all(EditText::class.java).first().setText("Erika Muster")
        dialog.all(Spinner::class.java).first { it.selectedItemPosition == 4 }.setSelection(0) // PLZ: "Nichts"
        // Two pages forward and one back land on the second block. Deleting it returns to the
        // first, so the first and third blocks remain.
        dialog.press("Weiter")
        dialog.press("Weiter")
        dialog.press("Zurück")
        dialog.press("Löschen") // the recipient's block, back to the sender's
        dialog.press("Übernehmen")

        // single() also checks that the main collector got exactly one result.
        val result = results.single()
        assertEquals(listOf(result), second)
        assertTrue(removed.isEmpty())
        // Each block keeps its own flags through the editing and the deletion: the edited first
        // block stays the sender and the remaining block is neither sender nor recipient.
        assertEquals(
            listOf(Triple("Erika Muster", true, false), Triple("Lena Schulz", false, false)),
            result.extractedInformation.map { Triple(it.extractedEntities.name, it.isSender, it.isRecipient) },
        )
        assertEquals(listOf("", "20095"), result.extractedInformation.map { it.extractedEntities.postcode })
        assertEquals(listOf(ExtractedBarcode("CODE_128", "JJD000390007812345678", true)), result.extractedBarcode)
        assertEquals(StringLabel(100.0, "DHL"), result.stringLabel)
        assertTrue(result.isScanParseSuccess)
        // Progress goes back to 0 once the result has been handed over.
        assertEquals(0f, progress.last())
    }

    @Test
    fun discardAndAnEmptyScanStartOver() {
        open(LABEL)
        view.makePicture()
        // Discarding delivers no result and shows a prompt to take a new photo.
        Phone.awaitDialog().press("Verwerfen")
        assertTrue(shows("Bitte ein neues Foto aufnehmen"))

        // An all-white picture gives nothing to recognise, so the dialog reports no entries and
        // pressing OK delivers no result either.
        System.setProperty(ImageCapture.IMAGE_PROPERTY, image { it.eraseColor(Color.WHITE) })
        view.makePicture()
        val empty = Phone.awaitDialog()
        assertTrue("Keine Einträge gefunden" in empty.texts())
        empty.press("OK")
        assertTrue(results.isEmpty())
        // Both scans report the same steps and each ends with the reset to 0. Unlike the capture
        // button in the takeover test, makePicture sends no leading 0.
        assertEquals(listOf(0.3f, 0.6f, 1f, 0f, 0.3f, 0.6f, 1f, 0f), progress)
    }

    @Test
    fun aFailedCaptureReachesTheListenersUntilTheyAreCleared() {
        open(null, R.attr.hideUI to "false")
        // With no image property set, the capture fails. The listener gets a single 0, an error
        // text is shown, and the button is enabled again for another try.
        click(R.id.imgCapture)
        assertEquals(listOf(0f), progress)
        assertTrue(shows("Aufnahme fehlgeschlagen: No image file"))
        assertTrue(view.findViewById<View>(R.id.imgCapture)!!.isEnabled)

        // After clearCameraListeners, the failing capture adds nothing to progress.
        view.clearCameraListeners()
        click(R.id.imgCapture)
        assertEquals(listOf(0f), progress)
    }

    @Test
    fun modesShapeTheDialogAndTheResult() {
        // onlyName together with onlyRecipients reduces the dialog to one name field. The result
        // is then one recipient block holding only that name.
        open(LABEL, R.attr.onlyName to "true", R.attr.onlyRecipients to "true")
        view.makePicture()
        Phone.awaitDialog().run {
            assertTrue("Empfängernamen" in texts())
            assertEquals(listOf("Herr Max Mustermann"), all(EditText::class.java).map { it.text.toString() })
            press("Übernehmen")
        }
        assertEquals(listOf(ExtractedInformation(Entities(name = "Herr Max Mustermann"), isRecipient = true)), results.last().extractedInformation)

        // Delivery-note mode shows one check box per candidate; ticking only the second keeps only
        // that number.
        open(LABEL, R.attr.option to Algorithm.OnlyDeliveryNoteNumber.ordinal.toString())
        view.makePicture()
        Phone.awaitDialog().run {
            assertTrue("Lieferscheinnummer" in texts())
            val boxes = all(CheckBox::class.java)
            assertEquals(listOf(View.VISIBLE, View.VISIBLE), boxes.map { it.visibility })
            boxes[1].isChecked = true
            press("Übernehmen")
        }
        assertEquals(listOf("345678"), results.last().extractedInformation.single().extractedEntities.deliveryNoteNumber)

        // ZXing draws a Code 128 pattern at offset (20, 300) into the white 400 x 800 picture. The
        // barcode-only scan must decode the same text.
        val bits = Code128Writer().encode("JJD000390007812345678", BarcodeFormat.CODE_128, 360, 120)
        val barcode = image { bitmap ->
            bitmap.eraseColor(Color.WHITE)
            for (x in 0 until bits.width) for (y in 0 until bits.height) if (bits[x, y]) bitmap.setPixel(20 + x, 300 + y, Color.BLACK)
        }
        open(barcode, R.attr.option to Algorithm.BarcodeOnly.ordinal.toString())
        view.makePicture()
        // The dialog is confirmed unchanged. The result must hold the decoded barcode with the
        // flag true and count as a successful parse.
        Phone.awaitDialog().press("Übernehmen")
        assertEquals(listOf(ExtractedBarcode("CODE_128", "JJD000390007812345678", true)), results.last().extractedBarcode)
        assertTrue(results.last().isScanParseSuccess)
    }

    @Test
    fun debugShowsTheUprightCutOfTheLabelUntilBackAndBackThenClosesTheScreen() {
        open(LABEL, R.attr.debug to "true", R.attr.hideUI to "false")
        click(R.id.imgCapture)
        Phone.awaitDialog()
        val image = view.findViewById<ImageView>(R.id.imageView)!!
        assertEquals(View.VISIBLE, image.visibility)
        // Debug mode puts the cropped frame into imageView once the capture has finished.
        val shown = (image.drawable as BitmapDrawable).bitmap
        val cut = view.findViewById<View>(R.id.rectangle)!!
        val preview = view.findViewById<View>(R.id.viewFinder)!!
        // label.png is 900 x 1600, upright; the cut is the on-screen rectangle in its pixels
        assertEquals(900f * cut.width / preview.width, shown.width.toFloat(), 1f)
        assertEquals(1600f * cut.height / preview.height, shown.height.toFloat(), 1f)
        // its colours come through the YUV frame: the grey table, the label's yellow bar at y 320..352
        assertColor(0x606060, shown.getPixel(2, 2))
        // The checked point is the label's (450, 336) shifted by the rectangle's offset in label
        // pixels. For example, a rectangle starting at x 90 on a 900 px wide preview shifts it 90
        // label pixels, to x 360.
        assertColor(0xFFCC00, shown.getPixel(450 - 900 * cut.left / preview.width, 336 - 1600 * cut.top / preview.height))

        // The first back press only hides the debug image; the second finishes the activity.
        click(R.id.backButton)
        assertEquals(View.GONE, image.visibility)
        assertFalse(activity.isFinishing)
        click(R.id.backButton)
        assertTrue(activity.isFinishing)
        // Once the activity is finishing, makePicture reports that the camera is not bound after
        // the looper runs.
        view.makePicture()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shows("Aufnahme fehlgeschlagen: Not bound"))
    }

    @Test
    fun lightFollowsSetLightSwitchLightAndItsButton() {
        open(null, R.attr.hideUI to "false")
        // Binds the back camera to the activity to read its torch state, which the view's light
        // calls must change.
        val back = CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build()
        val torch = ProcessCameraProvider.getInstance(activity).get().bindToLifecycle(activity, back).cameraInfo.torchState
        // setLight and switchLight take effect only after the main looper runs; the flashlight
        // button then toggles the torch back on.
        view.setLight(true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(TorchState.ON, torch.value)
        view.switchLight()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(TorchState.OFF, torch.value)
        click(R.id.imgFlashlight)
        assertEquals(TorchState.ON, torch.value)
    }

    /** An app's screen holding a CameraView with these XML attributes (none: built in code), its camera seeing [image]. */
    private fun open(image: String?, vararg attributes: Pair<Int, String>) {
        // With the property cleared the camera has no picture, which is what makes captures fail
        // in the failure test.
        if (image == null) System.clearProperty(ImageCapture.IMAGE_PROPERTY) else System.setProperty(ImageCapture.IMAGE_PROPERTY, image)
        activity = Phone.start(AppCompatActivity::class.java)
        view = if (attributes.isEmpty()) {
            CameraView(activity)
        } else {
            // Attributes are passed by resource id with string values through Robolectric's
            // AttributeSet builder.
            val set = Robolectric.buildAttributeSet()
            attributes.forEach { (attribute, value) -> set.addAttribute(attribute, value) }
            CameraView(activity, set.build())
        }
        // The listener is added before setContentView. Idling the looper afterwards runs any
        // main-thread work the view has posted before the test goes on.
        view.addCameraListener(collector(results, progress))
        activity.setContentView(view)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each collector appends into the lists it is given, so separate lists tell several listeners
     * apart.
     */
    private fun collector(into: MutableList<OcrResult>, steps: MutableList<Float>) = object : CameraListener {
        override fun onPictureTaken(ocrResult: OcrResult) {
            into += ocrResult
        }

        override fun onProgress(progress: Float) {
            steps += progress
        }
    }

    /** A 400 x 800 picture drawn by [draw], as a file. */
    private fun image(draw: (Bitmap) -> Unit): String {
        // Saved as a PNG temp file that is deleted when the JVM exits; its path is the value the
        // camera property takes.
        val bitmap = Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888).also(draw)
        return File.createTempFile("picture", ".png").apply {
            deleteOnExit()
            outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.path
    }

    private fun click(id: Int) {
        view.findViewById<View>(id)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Buttons are matched by exact caption anywhere in the dialog's window. The looper is idled so
     * the click's effects can be checked.
     */
    private fun AlertDialog.press(text: String) {
        all(Button::class.java).first { it.text == text }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun <T : View> AlertDialog.all(type: Class<T>) = window!!.decorView.all(type)

    private fun AlertDialog.texts() = all(TextView::class.java).map { it.text.toString() }

    /**
     * Depth-first walk that includes the view itself when it matches, then every descendant in
     * child order. first() in the tests therefore picks the earliest match in tree order.
     */
    private fun <T : View> View.all(type: Class<T>): List<T> =
        listOfNotNull(type.takeIf { it.isInstance(this) }?.cast(this)) +
            ((this as? ViewGroup)?.children?.toList()?.flatMap { it.all(type) } ?: emptyList())

    /**
     * A prefix match, so a message that adds detail after the given text still counts.
     */
    private fun shows(text: String) = activity.window.decorView.all(TextView::class.java).any { it.text.startsWith(text) }

    private fun assertVisibility(visibility: Int, vararg ids: Int) =
        ids.forEach { assertEquals(visibility, view.findViewById<View>(it)!!.visibility) }

    /**
     * Compares red, green and blue separately, each within 7 levels, and ignores alpha. For
     * example, expected 0xFFCC00 accepts a green of 0xC5 but not 0xC4.
     */
    private fun assertColor(expected: Int, actual: Int) =
        listOf(16, 8, 0).forEach { shift -> assertTrue(abs((expected shr shift and 0xFF) - (actual shr shift and 0xFF)) < 8) }

    companion object {
        /**
         * Resolved against the working directory, while THREE_ADDRESSES comes from the test
         * classpath as a file path.
         */
        private const val LABEL = "examples/label.png"
        private val THREE_ADDRESSES = CameraViewTest::class.java.getResource("/labels/three-addresses.png")!!.path
    }
}
