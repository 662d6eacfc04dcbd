/*
 * Finds a document's four corners through native functions from native-lib, which is loaded when
 * the class is first used. getEdgePoints gets raw points from native code, lets the PolygonView
 * order and check them, and falls back to the bitmap's own corners when they are not a valid
 * shape. Cropping is done directly by the native getScannedBitmap.
 */
package de.telvedex.cameralibrary

import android.graphics.Bitmap
import android.graphics.PointF

import de.telvedex.cameralibrary.view.PolygonView

class OpenCVEngineInterfaceImp : OpenCVEngineInterface {

    override fun getEdgePoints(tempBitmap: Bitmap, mPolygonView: PolygonView): Map<Int, PointF> {
        val pointFS = getContourEdgePoints(tempBitmap)
        return orderedValidEdgePoints(tempBitmap, pointFS, mPolygonView)
    }

    private fun getContourEdgePoints(tempBitmap: Bitmap): List<PointF> {
        // The native array holds the four x values first and then the four y values, so it needs
        // at least eight entries. x1 pairs with y1, and so on.
        val points = getPoints(tempBitmap)
        val x1 = points[0]
        val x2 = points[1]
        val x3 = points[2]
        val x4 = points[3]
        val y1 = points[4]
        val y2 = points[5]
        val y3 = points[6]
        val y4 = points[7]
        val pointFS: MutableList<PointF> = ArrayList()
        pointFS.add(PointF(x1, y1))
        pointFS.add(PointF(x2, y2))
        pointFS.add(PointF(x3, y3))
        pointFS.add(PointF(x4, y4))
        return pointFS
    }

    external fun getPoints(bitmap: Bitmap): FloatArray

    override external fun getScannedBitmap(
        bitmap: Bitmap,
        x1: Float,
        y1: Float,
        x2: Float,
        y2: Float,
        x3: Float,
        y3: Float,
        x4: Float,
        y4: Float
    ): Bitmap

    external fun getGrayBitmap(bitmap: Bitmap): Bitmap
    external fun getMagicColorBitmap(bitmap: Bitmap): Bitmap
    external fun getBWBitmap(bitmap: Bitmap): Bitmap

    /**
     * Keys 0 to 3 are top left, top right, bottom left and bottom right. For example, an 800x600
     * bitmap gives (0,0), (800,0), (0,600) and (800,600).
     */
    private fun getOutlinePoints(tempBitmap: Bitmap): Map<Int, PointF> {
        val outlinePoints: MutableMap<Int, PointF> = HashMap()
        outlinePoints[0] = PointF(0f, 0f)
        outlinePoints[1] = PointF(tempBitmap.width.toFloat(), 0f)
        outlinePoints[2] = PointF(0f, tempBitmap.height.toFloat())
        outlinePoints[3] = PointF(tempBitmap.width.toFloat(), tempBitmap.height.toFloat())
        return outlinePoints
    }

    private fun orderedValidEdgePoints(
        tempBitmap: Bitmap,
        pointFS: List<PointF>,
        mPolygonView: PolygonView
    ): Map<Int, PointF> {
        var pointFMap = mPolygonView.getOrderedPoints(pointFS)
        // When the ordered points are not a valid shape, the whole bitmap is used instead, so a
        // crop area is always returned.
        if (!mPolygonView.isValidShape(pointFMap)) {
            pointFMap = getOutlinePoints(tempBitmap)
        }
        return pointFMap
    }

    companion object {
        // Loads the 'native-lib' library when the class is first used.
        init {
            System.loadLibrary("native-lib")
        }
    }
}
