// Stand-in for CameraX's androidx.camera.core.TorchState (camera-core): the torch state values.
package androidx.camera.core

object TorchState {
    const val OFF = 0
    const val ON = 1
}
