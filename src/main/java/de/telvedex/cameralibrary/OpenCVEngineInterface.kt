package de.telvedex.cameralibrary

import android.graphics.Bitmap
import android.graphics.PointF

import de.telvedex.cameralibrary.view.PolygonView

/**
 * Native document scanning: corner detection and perspective cropping of a bitmap.
 */
interface OpenCVEngineInterface {
    /**
     * scan the given image and search for the corners of the document
     *
     * @param tempBitmap which is to be scanned
     * @param mPolygonView which draws the detected or standard corners
     * @return map of Integer (the corner) to PointF (corner coordinates)
     */
    fun getEdgePoints(tempBitmap: Bitmap, mPolygonView: PolygonView) : Map<Int, PointF>

    /**
     * generate a scanned Image of the given bitmap and the coordinates of the corners
     *
     * @param originalBitmap which contains the image
     * @param x1 x-coordinate of the top left corner
     * @param y1 y-coordinate of the top left corner
     * @param x2 x-coordinate of the top right corner
     * @param y2 y-coordinate of the top right corner
     * @param x3 x-coordinate of the bottom left corner
     * @param y3 y-coordinate of the bottom left corner
     * @param x4 x-coordinate of the bottom right corner
     * @param y4 y-coordinate of the bottom right corner
     * @return the new generate Bitmap
     */
    fun getScannedBitmap(originalBitmap: Bitmap, x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float, x4: Float, y4: Float): Bitmap
}
