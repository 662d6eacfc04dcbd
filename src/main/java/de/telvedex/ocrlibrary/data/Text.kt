package de.telvedex.ocrlibrary.data

import android.graphics.Point
import android.graphics.Rect

/**
 * Recognized text in the shape of ML Kit's text result, so that the library keeps its blocks
 * after the recognizer's own objects are gone: [TextBlock] → [Line] → [Element].
 */
class Text {

    /** A block of lines, for example one address; barcodes are kept as blocks with a box only. */
    data class TextBlock(
        val text: String = "",
        val boundingBox: Rect? = null,
        val cornerPoints: List<Point>? = null,
        val recognizedLanguage: String = "",
        val lines: List<Line> = listOf()
    ) {
        /** A block that marks an area only, such as the box of a barcode. */
        constructor(boundingBox: Rect?) : this("", boundingBox)
    }

    /** One line of a block with its words. */
    data class Line(
        val text: String = "",
        val boundingBox: Rect? = null,
        val cornerPoints: List<Point>? = null,
        val recognizedLanguage: String = "",
        val elements: List<Element> = listOf()
    )

    /** One word of a line. */
    data class Element(
        val text: String,
        val boundingBox: Rect,
        val cornerPoints: List<Point>,
        val recognizedLanguage: String = ""
    )
}
