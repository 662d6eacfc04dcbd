/*
 * A concrete CameraEngine that turns its hooks into callbacks. Scan results and progress go to
 * every registered CameraListener in the order they were added, and closing the preview presses
 * back on the hosting activity.
 */
package de.telvedex.cameralibrary

import android.app.Activity
import android.content.Context
import android.util.Log

import de.telvedex.cameralibrary.data.CameraOptions
import de.telvedex.cameralibrary.databinding.ActivityCameraBinding

class CameraViewImp(
    context: Context,
    binding: ActivityCameraBinding,
    private val activity: Activity,
    cameraOptions: CameraOptions
) : CameraEngine(context, binding, activity, cameraOptions) {

    /**
     * A listener that was added twice is held twice, and each copy gets every callback.
     */
    private var mListeners: MutableList<CameraListener> = mutableListOf()

    override fun finishScan() {
        for (listener in mListeners) {
            listener.onPictureTaken(ocrResult)
        }
    }

    override fun closePreview() {
        activity.onBackPressed()
    }

    override fun updateProgress(progress: Float) {
        // Progress is logged as a percentage, so 0.5 appears as 50.0 percent.
        Log.d(TAG, "Progress: ${100 * progress} percent")
        for (listener in mListeners) {
            listener.onProgress(progress)
        }
    }

    fun setCameraListener(cameraListener: CameraListener) {
        mListeners.add(cameraListener)
    }

    fun removeCameraListener(cameraListener: CameraListener) {
        mListeners.remove(cameraListener)
    }

    companion object {
        private const val TAG = "CameraViewImp"
    }
}
