package de.telvedex.cameralibrary.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View

/**
 * Overlay that draws the four corners of a detected document as a closed polygon with a circle on
 * each corner. Corner keys: 0 top left, 1 top right, 2 bottom left, 3 bottom right.
 */
class PolygonView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var points: Map<Int, PointF> = emptyMap()

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLUE
        strokeWidth = 4f
        style = Paint.Style.STROKE
    }

    /**
     * Orders four points by the quadrant they lie in around their centre. A point on a centre line
     * gets no key, and two points in one quadrant share a key, so such shapes have fewer than four.
     *
     * @param points the corners in any order
     * @return map of 0 top left, 1 top right, 2 bottom left, 3 bottom right to its point
     */
    fun getOrderedPoints(points: List<PointF>): Map<Int, PointF> {
        // An empty list averages to NaN; every comparison is then false, and the result is empty.
        val centerX = points.map { it.x }.average().toFloat()
        val centerY = points.map { it.y }.average().toFloat()
        val ordered = HashMap<Int, PointF>()
        for (point in points) {
            // The square (0,0),(10,0),(0,10),(10,10) has centre (5,5) and gets keys 0 to 3. The
            // diamond (5,0),(10,5),(5,10),(0,5) has each point on a centre line and gets none.
            val index = when {
                point.x < centerX && point.y < centerY -> 0
                point.x > centerX && point.y < centerY -> 1
                point.x < centerX && point.y > centerY -> 2
                point.x > centerX && point.y > centerY -> 3
                else -> continue
            }
            // A later point in the same quadrant overwrites the earlier one.
            ordered[index] = point
        }
        return ordered
    }

    /** A shape is valid when each of the four corners holds its own point. */
    fun isValidShape(points: Map<Int, PointF>): Boolean = (0..3).all { points.containsKey(it) }

    /** Shows the given corners (keys 0 to 3, in view coordinates). */
    fun setPoints(points: Map<Int, PointF>) {
        // The map is copied, so later changes to the caller's map do not alter what is drawn.
        this.points = HashMap(points)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A shape missing a corner draws nothing.
        if (!isValidShape(points)) return
        // Outline order around the shape: top left, top right, bottom right, bottom left.
        val outline = listOf(0, 1, 3, 2).map { points.getValue(it) }
        for (i in outline.indices) {
            val from = outline[i]
            // The modulo joins the last corner back to the first, closing the outline.
            val to = outline[(i + 1) % outline.size]
            canvas.drawLine(from.x, from.y, to.x, to.y, paint)
            canvas.drawCircle(from.x, from.y, CORNER_RADIUS, paint)
        }
    }

    companion object {
        private const val TAG = "PolygonView"
        private const val CORNER_RADIUS = 20f
    }
}
