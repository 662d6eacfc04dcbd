// Stand-in for CameraX's androidx.camera.core.Preview (camera-core). No camera delivers preview frames here,
// so the builder's settings have nothing to shape and the surface provider (a PreviewView's) gets nothing.
package androidx.camera.core

import android.util.Size

class Preview private constructor() : UseCase() {
    /** Where the preview frames would go. */
    interface SurfaceProvider

    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {}

    class Builder {
        fun setTargetResolution(resolution: Size) = this

        fun setTargetRotation(rotation: Int) = this

        fun build() = Preview()
    }
}
