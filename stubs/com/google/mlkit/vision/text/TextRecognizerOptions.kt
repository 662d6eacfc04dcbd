// Stand-in for ML Kit's TextRecognizerOptions (com.google.mlkit.vision.text): the default
// (Latin script) recognizer is the only one asked for.
package com.google.mlkit.vision.text

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
