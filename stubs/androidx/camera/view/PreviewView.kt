// Stand-in for CameraX's androidx.camera.view.PreviewView (camera-view): a plain FrameLayout where the camera
// preview would show, with its scale type, implementation mode and surface provider.
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    var scaleType = ScaleType.FILL_CENTER
    var implementationMode = ImplementationMode.PERFORMANCE

    /** No frames arrive here: the provider is what a Preview is pointed at. */
    val surfaceProvider = object : Preview.SurfaceProvider {}

    /**
     * Only FILL_CENTER exists here, while CameraX has six scale types.
     */
    enum class ScaleType { FILL_CENTER }

    enum class ImplementationMode { PERFORMANCE, COMPATIBLE }
}
