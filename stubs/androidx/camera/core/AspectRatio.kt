// Stand-in for CameraX's androidx.camera.core.AspectRatio (camera-core): the two ratio constants.
package androidx.camera.core

object AspectRatio {
    const val RATIO_4_3 = 0
    const val RATIO_16_9 = 1
}
