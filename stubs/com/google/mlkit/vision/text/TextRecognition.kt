// Stand-in for ML Kit's TextRecognition and TextRecognizer (com.google.mlkit.vision.text): the
// image is read by Debian's tesseract (German data, `tesseract-ocr-deu`), and its TSV layout gives
// the blocks, lines and words with their boxes.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import java.io.File
import java.io.IOException

object TextRecognition {
    /**
     * Options are ignored; ML Kit picks the script recognizer from them.
     */
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}

class TextRecognizer internal constructor() : Closeable {

    fun process(image: InputImage): Task<Text> = Task {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { image.uprightBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            val tesseract = ProcessBuilder("tesseract", png.path, "stdout", "-l", "deu", "tsv").start()
            val tsv = tesseract.inputStream.bufferedReader().readLines()
            val errors = tesseract.errorStream.bufferedReader().readText()
            if (tesseract.waitFor() != 0) throw IOException("tesseract failed (${tesseract.exitValue()}): $errors")
            layout(tsv)
        } finally {
            png.delete()
        }
    }

    /**
     * Builds the text from tesseract's TSV rows: level (2 block, 4 line, 5 word), page, block,
     * paragraph, line and word number, left, top, width, height, confidence, text.
     */
    private fun layout(tsv: List<String>): Text {
        val rows = tsv.drop(1).map { it.split('\t') }.filter { it.size >= 11 }
        val boxes = rows.associate { row ->
            val (left, top, width, height) = row.subList(6, 10).map { it.toInt() }
            row.subList(0, 6) to Rect(left, top, left + width, top + height)
        }
        // A word row names its block and line; their rows carry zeros in the lower numbers.
        fun boxOf(word: List<String>, level: String, numbers: Int) =
            boxes[listOf(level) + word.subList(1, 1 + numbers) + List(5 - numbers) { "0" }]
        val words = rows.filter { it[0] == "5" && it.getOrElse(11) { "" }.isNotBlank() }
        val blocks = words.groupBy { it.subList(1, 3) }.values.map { blockWords ->
            val lines = blockWords.groupBy { it.subList(1, 5) }.values.map { lineWords ->
                val elements = lineWords.map {
                    val box = boxOf(it, "5", 5)
                    Text.Element(it[11].trim(), box, corners(box), LANGUAGE)
                }
                val box = boxOf(lineWords[0], "4", 4)
                Text.Line(elements.joinToString(" ") { it.text }, box, corners(box), LANGUAGE, elements)
            }
            val box = boxOf(blockWords[0], "2", 2)
            Text.TextBlock(lines.joinToString("\n") { it.text }, box, corners(box), LANGUAGE, lines)
        }
        return Text(blocks)
    }

    // Clockwise from the top left, as ML Kit gives them.
    private fun corners(box: Rect?): Array<Point>? = box?.run {
        arrayOf(Point(left, top), Point(right, top), Point(right, bottom), Point(left, bottom))
    }

    // Each call runs its own tesseract process, so there is nothing to release.
    override fun close() {}

    private companion object {
        /**
         * Fixed for every item; ML Kit reports each one's detected language.
         */
        const val LANGUAGE = "de"
    }
}
