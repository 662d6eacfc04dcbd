package de.telvedex.cameralibrary.util

import de.telvedex.ocrlibrary.OcrEngine

/** The barcode formats the library supports: every format that [OcrEngine.BarcodeTypes] names. */
val defaultBarcodeTypes: IntArray
    get() = IntArray(OcrEngine.BarcodeTypes.size()) { OcrEngine.BarcodeTypes.keyAt(it) }
