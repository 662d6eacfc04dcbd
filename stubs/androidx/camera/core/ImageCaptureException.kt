// Stand-in for CameraX's androidx.camera.core.ImageCaptureException (camera-core): why a capture failed.
package androidx.camera.core

/**
 * There is no imageCaptureError code here, unlike CameraX's exception.
 */
class ImageCaptureException(message: String, cause: Throwable? = null) : Exception(message, cause)
