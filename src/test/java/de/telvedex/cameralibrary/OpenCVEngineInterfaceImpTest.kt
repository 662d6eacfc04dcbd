/*
 * Tests OpenCVEngineInterfaceImp on bitmaps drawn in native graphics mode, so pixel values are
 * real. It covers finding document corners, straightening the document and the grey, magic-colour
 * and black-and-white filters. Corners come back as a map keyed 0 to 3 in the order top left, top
 * right, bottom left, bottom right. getScannedBitmap takes them as four x/y pairs in that same
 * order.
 */
package de.telvedex.cameralibrary

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF

import de.telvedex.cameralibrary.view.PolygonView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OpenCVEngineInterfaceImpTest {
    private val engine = OpenCVEngineInterfaceImp()
    /**
     * The engine needs a PolygonView for corner finding, built here from the application context
     * with no attributes.
     */
    private val polygonView = PolygonView(RuntimeEnvironment.getApplication(), null)

    private fun blackBitmap(width: Int, height: Int) =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }

    @Test
    fun tiltedDocumentIsFoundAndStraightened() {
        // corners 0 top left, 1 top right, 2 bottom left, 3 bottom right
        val expected = listOf(PointF(150f, 120f), PointF(620f, 80f), PointF(190f, 520f), PointF(660f, 480f))
        val bitmap = blackBitmap(800, 600)
        val path = Path().apply {
            // Drawing in the order 0, 1, 3, 2 traces the outline around the quadrilateral instead
            // of crossing it; the expected list keeps the 0 to 3 key order.
            listOf(0, 1, 3, 2).map { expected[it] }.forEachIndexed { i, p -> if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y) }
            close()
        }
        Canvas(bitmap).drawPath(path, Paint().apply { color = Color.WHITE })

        // Each found corner must lie within 4 px of where it was drawn.
        val corners = engine.getEdgePoints(bitmap, polygonView)
        for (i in 0..3) {
            assertEquals(expected[i].x, corners[i]!!.x, 4f)
            assertEquals(expected[i].y, corners[i]!!.y, 4f)
        }
        val p = (0..3).map { corners.getValue(it) }
        val scanned = engine.getScannedBitmap(bitmap, p[0].x, p[0].y, p[1].x, p[1].y, p[2].x, p[2].y, p[3].x, p[3].y)
        // the longer of the facing sides: 472 x 402
        assertEquals(472f, scanned.width.toFloat(), 4f)
        assertEquals(402f, scanned.height.toFloat(), 4f)
        // Pixels 5 px inside each corner must be white, which shows the black background was cut
        // away.
        for ((x, y) in listOf(5 to 5, scanned.width - 6 to 5, 5 to scanned.height - 6, scanned.width - 6 to scanned.height - 6)) {
            assertEquals(Color.WHITE, scanned.getPixel(x, y))
        }
    }

    @Test
    fun withoutDocumentTheWholeBitmapIsTheOutline() {
        // An all-black bitmap has no document, so the corners fall back to the bitmap's own four
        // corners.
        val corners = engine.getEdgePoints(blackBitmap(100, 50), polygonView)
        assertEquals(mapOf(0 to PointF(0f, 0f), 1 to PointF(100f, 0f), 2 to PointF(0f, 50f), 3 to PointF(100f, 50f)), corners)
    }

    @Test
    fun colourFunctions() {
        // a dark stroke on a brownish page
        val bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(128, 96, 64)) }
        Canvas(bitmap).drawRect(15f, 15f, 25f, 25f, Paint().apply { color = Color.rgb(16, 32, 48) })

        val gray = engine.getGrayBitmap(bitmap).getPixel(0, 0)
        assertTrue(Color.red(gray) == Color.green(gray) && Color.green(gray) == Color.blue(gray))
        // The magic-colour filter must keep the page brighter than 128. It must also separate page
        // and stroke by more than the input's 128 - 16 = 112 red levels.
        val magic = engine.getMagicColorBitmap(bitmap)
        assertTrue(Color.red(magic.getPixel(0, 0)) - Color.red(magic.getPixel(20, 20)) > 128 - 16)
        assertTrue(Color.red(magic.getPixel(0, 0)) > 128)
        // The black-and-white filter turns the page white and the stroke black.
        val bw = engine.getBWBitmap(bitmap)
        assertEquals(Color.WHITE, bw.getPixel(0, 0))
        assertEquals(Color.BLACK, bw.getPixel(20, 20))
    }
}
