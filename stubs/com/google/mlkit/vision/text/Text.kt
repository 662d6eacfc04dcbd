// Stand-in for ML Kit's Text (com.google.mlkit.vision.text): the recognized text of an image as
// blocks of lines of words (elements), each with its text, box, corner points and language.
package com.google.mlkit.vision.text

import android.graphics.Point
import android.graphics.Rect

/**
 * Unlike ML Kit's Text, no whole-image text property.
 */
class Text internal constructor(val textBlocks: List<TextBlock>) {

    class TextBlock internal constructor(
        val text: String,
        val boundingBox: Rect?,
        val cornerPoints: Array<Point>?,
        val recognizedLanguage: String,
        val lines: List<Line>
    )

    class Line internal constructor(
        val text: String,
        val boundingBox: Rect?,
        val cornerPoints: Array<Point>?,
        val recognizedLanguage: String,
        val elements: List<Element>
    )

    class Element internal constructor(
        val text: String,
        val boundingBox: Rect?,
        val cornerPoints: Array<Point>?,
        val recognizedLanguage: String
    )
}
