package de.telvedex.cameralibrary

import android.app.Activity
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import androidx.appcompat.app.AlertDialog
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.StreamConfigurationMapBuilder

/**
 * The host side of a run under Robolectric, as a phone would have it: activities with a display,
 * back camera "0" and front camera "1" with their YUV_420_888 output sizes, largest first.
 */
object Phone {
    /**
     * Sizes are registered for YUV_420_888, the format the camera fake delivers.
     */
    private val cameras = mapOf(
        "0" to listOf(Size(4032, 3024), Size(3840, 2160), Size(1920, 1080), Size(1280, 720), Size(640, 480)),
        "1" to listOf(Size(3264, 2448), Size(1920, 1080), Size(1280, 720), Size(640, 480)),
    )

    /** Registers the cameras, then starts the activity as far as resumed. */
    fun <T : Activity> start(activityClass: Class<T>): T {
        val manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)!!
        // start runs several times in one test, so ids already registered are skipped and never
        // added twice.
        cameras.filterKeys { it !in manager.cameraIdList }.forEach { (id, sizes) ->
            val map = StreamConfigurationMapBuilder.newBuilder()
            sizes.forEach { map.addOutputSize(ImageFormat.YUV_420_888, it) }
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
            shadowOf(manager).addCamera(id, characteristics)
        }
        return Robolectric.buildActivity(activityClass).setup().get()
    }

    /**
     * Runs the main looper, which hands each recognizer's answer to the waiting scan thread, until
     * the scan shows its dialog.
     */
    fun awaitDialog(): AlertDialog {
        // Recognition really runs, off the main thread, so this allows minutes rather than looper
        // steps.
        val deadline = System.currentTimeMillis() + 120_000
        while (System.currentTimeMillis() < deadline) {
            // Without idling, the recognizers' answers posted to the main thread never reach the
            // scan thread, and no dialog appears.
            shadowOf(Looper.getMainLooper()).idle()
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let { return it }
            // Gives the scan thread time to move on between looper runs.
            Thread.sleep(10)
        }
        throw AssertionError("Kein Dialog nach dem Scan")
    }
}
