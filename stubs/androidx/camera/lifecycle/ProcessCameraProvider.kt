// Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle is not served).
// The camera is a device and this host has none: the provider is handed out at once, and
// binding fails the way CameraX fails on a device without the asked-for camera. Only the
// members that the app calls.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class ProcessCameraProvider private constructor() {

    /**
     * Does nothing here, since binding always throws; CameraX unbinds every bound use case.
     */
    fun unbindAll() {}

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Nothing =
        throw IllegalArgumentException("No available camera can be found (this host has no camera)")

    /** A future that is already done. */
    private class Done(private val value: ProcessCameraProvider) : ListenableFuture<ProcessCameraProvider> {
        override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
        override fun cancel(mayInterruptIfRunning: Boolean) = false
        override fun isCancelled() = false
        override fun isDone() = true
        override fun get() = value
        override fun get(timeout: Long, unit: TimeUnit) = value
    }

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Done(instance)
    }
}
