// Stand-in for CameraX's androidx.camera.core.Camera, CameraControl and CameraInfo (camera-core):
// a camera with a flash unit on the back lens whose torch state follows enableTorch.
package androidx.camera.core

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

interface Camera {
    val cameraControl: CameraControl
    val cameraInfo: CameraInfo
}

interface CameraControl {
    fun enableTorch(torch: Boolean)
}

interface CameraInfo {
    val torchState: LiveData<Int>
    fun hasFlashUnit(): Boolean
}

/** The opened camera device of one lens; the torch reports its new state later, on the main thread. */
internal class CameraDevice(private val lensFacing: Int) : Camera, CameraControl, CameraInfo {
    override val cameraControl: CameraControl get() = this
    override val cameraInfo: CameraInfo get() = this
    override val torchState = MutableLiveData(TorchState.OFF)

    override fun hasFlashUnit() = lensFacing == CameraSelector.LENS_FACING_BACK

    override fun enableTorch(torch: Boolean) {
        // Without a flash unit this is silently ignored, while CameraX fails its returned future.
        if (hasFlashUnit()) torchState.postValue(if (torch) TorchState.ON else TorchState.OFF)
    }
}
