/*
 * Checks three things in PolygonView. getOrderedPoints sorts four corners by their quadrant around
 * the centre into keys 0 to 3. isValidShape rejects sets that do not fill all four quadrants. draw
 * renders the outline through the given corners and leaves the inside transparent.
 */
package de.telvedex.cameralibrary.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PolygonViewTest {
    private val view = PolygonView(RuntimeEnvironment.getApplication(), null)

    @Test
    fun cornersAreOrderedByTheirQuadrant() {
        val topLeft = PointF(150f, 120f)
        val topRight = PointF(620f, 80f)
        val bottomLeft = PointF(190f, 520f)
        val bottomRight = PointF(660f, 480f)
        // The input is shuffled, so the keys must come from position and not from list order.
        val ordered = view.getOrderedPoints(listOf(bottomRight, topLeft, bottomLeft, topRight))
        assertEquals(mapOf(0 to topLeft, 1 to topRight, 2 to bottomLeft, 3 to bottomRight), ordered)
        assertTrue(view.isValidShape(ordered))
    }

    @Test
    fun shapesWithoutFourQuadrantsAreInvalid() {
        // two corners left above the centre, none left below it
        val skewed = listOf(PointF(0f, 0f), PointF(10f, 0f), PointF(1f, 1f), PointF(10f, 10f))
        assertFalse(view.isValidShape(view.getOrderedPoints(skewed)))
        // native-lib's answer when it finds no document: every point on the centre
        assertFalse(view.isValidShape(view.getOrderedPoints(List(4) { PointF(0f, 0f) })))
    }

    @Test
    fun drawsTheOutlineOfTheGivenCorners() {
        // layout gives the view a 100 x 100 area for draw to paint into.
        view.layout(0, 0, 100, 100)
        view.setPoints(mapOf(0 to PointF(10f, 10f), 1 to PointF(90f, 10f), 2 to PointF(10f, 90f), 3 to PointF(90f, 90f)))
        val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The midpoints of all four edges must carry some ink, while the centre stays fully
        // transparent (value 0), so only the outline is drawn.
        for ((x, y) in listOf(50 to 10, 90 to 50, 50 to 90, 10 to 50)) {
            assertTrue(Color.alpha(bitmap.getPixel(x, y)) > 0)
        }
        assertEquals(0, bitmap.getPixel(50, 50))
    }
}
