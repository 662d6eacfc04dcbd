package de.telvedex.cameralibrary.util

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.util.Size

import androidx.camera.core.ImageProxy

/**
 * Turns a captured YUV_420_888 frame into a Bitmap, pixel by pixel (BT.601 full range), reading
 * every plane through its row and pixel stride. U and V hold one value per 2x2 block.
 */
fun ImageProxy.toBitmap(): Bitmap {
    val (yPlane, uPlane, vPlane) = planes
    val pixels = IntArray(width * height)
    for (row in 0 until height) {
        for (col in 0 until width) {
            // "and 0xFF" turns the signed byte into 0..255.
            val y = yPlane.buffer.get(row * yPlane.rowStride + col * yPlane.pixelStride).toInt() and 0xFF
            // The halved row and column select the 2x2 block's chroma sample; subtracting 128
            // centres it on 0.
            val u = (uPlane.buffer.get(row / 2 * uPlane.rowStride + col / 2 * uPlane.pixelStride).toInt() and 0xFF) - 128
            val v = (vPlane.buffer.get(row / 2 * vPlane.rowStride + col / 2 * vPlane.pixelStride).toInt() and 0xFF) - 128
            // Values are clamped: y 255 with v 127 gives red 433, stored as 255. Gray Y 128, U = V
            // = 128 gives rgb(128,128,128).
            pixels[row * width + col] = Color.rgb(
                (y + 1.402f * v).toInt().coerceIn(0, 255),
                (y - 0.344f * u - 0.714f * v).toInt().coerceIn(0, 255),
                (y + 1.772f * u).toInt().coerceIn(0, 255),
            )
        }
    }
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
}

/**
 * @param degrees clockwise rotation, e.g. the capture's rotationDegrees to make it upright
 */
fun Bitmap.rotateBitmap(degrees: Int): Bitmap {
    // A multiple of 360, negatives included, returns the same bitmap, not a copy.
    if (degrees % 360 == 0) return this
    val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
    // At 90 or 270 degrees, width and height swap; true means filtered, bilinear scaling.
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}

/**
 * Crops the area [rect] of the preview, given in preview coordinates, out of the bitmap: each
 * axis is scaled from [previewSize] to the bitmap's pixels. An area outside the bitmap leaves it
 * whole.
 */
fun Bitmap.cropImage(previewSize: Size, rect: Rect): Bitmap {
    // A preview of 1000x500 and a bitmap of 2000x1000 give scale 2, so rect (10,10,100,50) becomes
    // (20,20,200,100).
    val xScale = width.toFloat() / previewSize.width
    val yScale = height.toFloat() / previewSize.height
    val area = Rect(
        (rect.left * xScale).toInt(),
        (rect.top * yScale).toInt(),
        (rect.right * xScale).toInt(),
        (rect.bottom * yScale).toInt(),
    )
    // intersect clips area to the bitmap in place. No overlap, or an empty rect, returns the
    // original.
    if (!area.intersect(0, 0, width, height)) return this
    return Bitmap.createBitmap(this, area.left, area.top, area.width(), area.height())
}
