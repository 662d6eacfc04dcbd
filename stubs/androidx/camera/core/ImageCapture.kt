// Stand-in for CameraX's androidx.camera.core.ImageCapture (camera-core). No camera delivers frames here: the
// picture "captured" is the image file named by the system property camerax.image, handed over as the back
// camera's sensor (mounted at 90 degrees, as in phones) would see it, in the buffer format the builder asked for.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.util.Size
import android.view.Surface
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor

class ImageCapture private constructor(private val targetRotation: Int, private val bufferFormat: Int) : UseCase() {

    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) = image.close()

        open fun onError(useCaseError: ImageCaptureException) {}
    }

    /** Captures the image file and delivers it on [executor]; without a bound camera or a file, [OnImageCapturedCallback.onError]. */
    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        executor.execute {
            val path = System.getProperty(IMAGE_PROPERTY)
            val picture = path?.let { File(it) }?.takeIf { it.isFile }?.inputStream()?.use { BitmapFactory.decodeStream(it) }
            when {
                camera == null -> callback.onError(ImageCaptureException("Not bound to a valid Camera"))
                picture == null -> callback.onError(ImageCaptureException("No image file in $IMAGE_PROPERTY: $path"))
                else -> callback.onCaptureSuccess(frame(picture))
            }
        }
    }

    /** The picture as the sensor sees it: turned back by the rotation that makes it upright again. */
    private fun frame(picture: Bitmap): ImageProxy {
        val rotationDegrees = (SENSOR_ORIENTATION - 90 * targetRotation + 360) % 360
        val matrix = Matrix().apply { postRotate(-rotationDegrees.toFloat()) }
        val sensor = Bitmap.createBitmap(picture, 0, 0, picture.width, picture.height, matrix, true)
        val planes = when (bufferFormat) {
            ImageFormat.YUV_420_888 -> yuvPlanes(sensor)
            else -> ByteArrayOutputStream().let {
                // Quality is fixed at 95 whatever the capture mode, while CameraX uses 100 when
                // maximizing quality.
                sensor.compress(Bitmap.CompressFormat.JPEG, 95, it)
                arrayOf<ImageProxy.PlaneProxy>(Plane(it.toByteArray(), 0, 0))
            }
        }
        return Frame(sensor.width, sensor.height, planes, rotationDegrees)
    }

    /** Planar YUV 4:2:0 (BT.601 full range): Y per pixel, U and V per 2x2 block. */
    private fun yuvPlanes(bitmap: Bitmap): Array<ImageProxy.PlaneProxy> {
        val w = bitmap.width
        val h = bitmap.height
        val cw = (w + 1) / 2
        val pixels = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
        val y = ByteArray(w * h)
        val u = ByteArray(cw * ((h + 1) / 2))
        val v = ByteArray(u.size)
        for (row in 0 until h) for (col in 0 until w) {
            val p = pixels[row * w + col]
            val r = Color.red(p)
            val g = Color.green(p)
            val b = Color.blue(p)
            y[row * w + col] = (0.299 * r + 0.587 * g + 0.114 * b).toInt().toByte()
            if (row % 2 == 0 && col % 2 == 0) {
                u[row / 2 * cw + col / 2] = (-0.169 * r - 0.331 * g + 0.5 * b + 128).toInt().coerceIn(0, 255).toByte()
                v[row / 2 * cw + col / 2] = (0.5 * r - 0.419 * g - 0.081 * b + 128).toInt().coerceIn(0, 255).toByte()
            }
        }
        return arrayOf(Plane(y, w, 1), Plane(u, cw, 1), Plane(v, cw, 1))
    }

    private class Plane(bytes: ByteArray, override val rowStride: Int, override val pixelStride: Int) :
        ImageProxy.PlaneProxy {
        override val buffer: ByteBuffer = ByteBuffer.wrap(bytes)
    }

    private class Frame(
        override val width: Int,
        override val height: Int,
        override val planes: Array<ImageProxy.PlaneProxy>,
        override val rotationDegrees: Int,
    ) : ImageProxy, ImageInfo {
        override val imageInfo: ImageInfo get() = this

        /** The frame holds no device buffer to give back. */
        override fun close() {}
    }

    class Builder {
        private var targetRotation = Surface.ROTATION_0
        private var bufferFormat = ImageFormat.JPEG

        /** There is one way to capture here: read the file. */
        fun setCaptureMode(captureMode: Int) = this

        /** The picture keeps the resolution of its file. */
        fun setTargetResolution(resolution: Size) = this

        fun setTargetRotation(rotation: Int) = apply { targetRotation = rotation }

        fun setBufferFormat(bufferFormat: Int) = apply { this.bufferFormat = bufferFormat }

        fun build() = ImageCapture(targetRotation, bufferFormat)
    }

    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1

        /** System property naming the image file the camera captures. */
        const val IMAGE_PROPERTY = "camerax.image"

        /** Degrees the back camera's sensor is turned against the phone held upright. */
        private const val SENSOR_ORIENTATION = 90
    }
}
