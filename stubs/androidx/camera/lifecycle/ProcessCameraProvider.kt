// Stand-in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider (camera-lifecycle): one provider per
// application, ready at once; it binds use cases to the camera of the selected lens and unbinds them.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraDevice
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class ProcessCameraProvider private constructor(private val application: Context) {
    private val cameras = mutableMapOf<Int, Camera>()
    private val bound = mutableListOf<UseCase>()

    /** Opens the camera of the selector's lens (once) and binds the use cases to it. */
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera {
        val camera = cameras.getOrPut(cameraSelector.lensFacing) { CameraDevice(cameraSelector.lensFacing) }
        useCases.forEach { it.camera = camera }
        bound += useCases
        return camera
    }

    fun unbindAll() {
        bound.forEach { it.camera = null }
        bound.clear()
    }

    /** A future that holds its value from the start. */
    private class Done<V>(private val value: V) : ListenableFuture<V> {
        override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
        override fun cancel(mayInterruptIfRunning: Boolean) = false
        override fun isCancelled() = false
        override fun isDone() = true
        override fun get() = value
        override fun get(timeout: Long, unit: TimeUnit) = value
    }

    companion object {
        private var instance: ProcessCameraProvider? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> {
            val application = context.applicationContext
            val provider = instance?.takeIf { it.application === application }
                ?: ProcessCameraProvider(application).also { instance = it }
            return Done(provider)
        }
    }
}
