// Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common): an image for the
// recognizers, made from a Bitmap and the rotation that turns it upright.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.Matrix

class InputImage private constructor(private val bitmap: Bitmap, private val rotationDegrees: Int) {

    /** The bitmap turned clockwise by [rotationDegrees], as the recognizers read it. */
    internal fun uprightBitmap(): Bitmap =
        if (rotationDegrees == 0) bitmap
        else Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.width, bitmap.height,
            Matrix().apply { postRotate(rotationDegrees.toFloat()) }, true
        )

    companion object {
        // Any angle passes; ML Kit takes only 0/90/180/270.
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap, rotationDegrees)
    }
}
