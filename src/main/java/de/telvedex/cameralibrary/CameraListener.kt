package de.telvedex.cameralibrary

import de.telvedex.cameralibrary.data.OcrResult

/**
 * Callbacks of a [CameraView]: the result of a scan once the user has taken it over in the dialog,
 * and the progress of a scan.
 */
interface CameraListener {
    /**
     * @param ocrResult the information, barcodes and delivery service as edited and assigned in
     * the dialog
     */
    fun onPictureTaken(ocrResult: OcrResult)

    /**
     * @param progress fraction of the scan done, from 0 to 1
     */
    fun onProgress(progress: Float)
}
