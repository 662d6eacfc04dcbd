// Stand-in for CameraX's androidx.camera.core.UseCase (camera-core): a use case knows the camera it is bound to.
package androidx.camera.core

abstract class UseCase {
    /** Set by ProcessCameraProvider.bindToLifecycle, cleared by unbindAll. */
    internal var camera: Camera? = null
}
