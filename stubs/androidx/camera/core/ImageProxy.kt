// Stand-in for CameraX's androidx.camera.core.ImageProxy and ImageInfo (camera-core): a captured frame,
// its planes with their strides and its rotation.
package androidx.camera.core

import java.nio.ByteBuffer

/**
 * There is no format or crop rect, unlike CameraX's ImageProxy.
 */
interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val planes: Array<PlaneProxy>
    val imageInfo: ImageInfo

    override fun close()

    interface PlaneProxy {
        val buffer: ByteBuffer
        val rowStride: Int
        val pixelStride: Int
    }
}

interface ImageInfo {
    /** Degrees clockwise the frame must be turned to be upright. */
    val rotationDegrees: Int
}
