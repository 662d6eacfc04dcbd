// Stand-in for ML Kit's BarcodeScannerOptions (com.google.mlkit.vision.barcode): the barcode
// formats a scanner looks for, combined as bits; FORMAT_ALL_FORMATS alone means every format.
package com.google.mlkit.vision.barcode

class BarcodeScannerOptions private constructor(internal val formats: Int) {
    class Builder {
        private var formats = Barcode.FORMAT_ALL_FORMATS

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder {
            formats = moreFormats.fold(format) { all, next -> all or next }
            return this
        }

        fun build(): BarcodeScannerOptions = BarcodeScannerOptions(formats)
    }
}
