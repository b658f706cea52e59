/*
 * Declares camera-side state and value types: an Executor that forwards to an ExecutorService, a
 * coordinator with concurrent camera id sets, a per-id map and an operating mode, and a tracker of
 * the last state of each camera id. CameraFactory owns one coordinator and one tracker.
 * CameraRuntime groups the factory with an executor and an optional HandlerThread, so one object
 * reaches all of this state. The image, failure and use-case types are mostly plain markers; a
 * UseCase carries only its name.
 */
package camera

import android.os.HandlerThread
import compat.CameraAccessError
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

/** Runs camera work on `executorService`; `lock` guards its shutdown. */
class CameraExecutor(@JvmField val executorService: ExecutorService) : Executor {
    @JvmField
    val lock = Any()

    /**
     * Forwards each command to the wrapped service unchanged, so once that service is shut down it
     * rejects new commands.
     */
    override fun execute(command: Runnable) {
        executorService.execute(command)
    }
}

class CameraIdentifier(@JvmField val ids: MutableList<String>, @JvmField val second: Any?)

/** Which cameras run together and in which mode. */
class CameraCoordinator {
    @JvmField
    val lock = Any()
    @JvmField
    val concurrentCameraIdSets = ArrayList<Set<String>>()
    @JvmField
    val concurrentCameraIdMap = HashMap<String, List<String>>()
    @JvmField
    val modeListeners = ArrayList<Any>()
    @JvmField
    val activeCameraInfos = ArrayList<Any>()
    @JvmField
    var operatingMode = 0
}

/** The last known state of each camera id. */
class CameraStateTracker {
    @JvmField
    val states = HashMap<String, Any>()

    /**
     * After this, every id reads as having no known state until one is stored again.
     */
    fun reset() {
        states.clear()
    }
}

class CameraFactory {
    @JvmField
    val coordinator = CameraCoordinator()
    @JvmField
    val cameraStateTracker = CameraStateTracker()
}

class CameraRuntime(@JvmField val cameraFactory: CameraFactory, @JvmField val executor: Executor, @JvmField val handlerThread: HandlerThread?)

class CameraUnavailableError(cause: CameraAccessError) : Exception(cause)

class CaptureFailure

/**
 * `closed` only records that close() ran; nothing else is freed here.
 */
class CapturedImage : AutoCloseable {
    @JvmField
    var closed = false

    override fun close() {
        closed = true
    }
}

class ImageInfo

interface ImageListener {
    fun onImage(info: ImageInfo)
}

class ImageResult

/** `name` tells the kind of use case. */
open class UseCase(@JvmField val name: String)

class Preview : UseCase("Preview")

class ImageCapture : UseCase("ImageCapture")
