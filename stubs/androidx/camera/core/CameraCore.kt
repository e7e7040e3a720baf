// Stand-in for CameraX core (androidx.camera:camera-core is not served): the use cases the app
// builds. The camera is a device: this host has none, so no frame ever reaches an analyzer (see
// ProcessCameraProvider). Only the members that the app calls.
package androidx.camera.core

import android.media.Image
import java.util.concurrent.Executor

/** What can be bound to the camera. */
abstract class UseCase internal constructor()

class CameraSelector private constructor(internal val lensFacing: Int) {
    class Builder {
        private var facing = LENS_FACING_BACK
        fun requireLensFacing(lensFacing: Int) = apply { facing = lensFacing }
        fun build() = CameraSelector(facing)
    }

    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1
    }
}

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    internal var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) { surfaceProvider = provider }

    class Builder {
        fun build() = Preview()
    }
}

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    val image: Image?
    val imageInfo: ImageInfo
    override fun close()
}

class ImageAnalysis private constructor(internal val strategy: Int) : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    internal var analyzer: Analyzer? = null

    /**
     * The executor is ignored here; CameraX runs the analyzer on it, but this stub never calls the
     * analyzer at all.
     */
    fun setAnalyzer(executor: Executor, analyzer: Analyzer) { this.analyzer = analyzer }

    class Builder {
        private var strategy = STRATEGY_KEEP_ONLY_LATEST
        fun setBackpressureStrategy(strategy: Int) = apply { this.strategy = strategy }
        fun build() = ImageAnalysis(strategy)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}
