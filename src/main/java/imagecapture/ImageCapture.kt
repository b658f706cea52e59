package imagecapture

import android.graphics.Bitmap
import camera.CaptureFailure
import camera.CapturedImage
import concurrent.Completer
import output.SavedResult
import java.util.concurrent.Executor

/** The caller's callback for one capture request. */
interface CaptureCallback {
    fun onCaptured(image: CapturedImage)
    fun onBitmap(bitmap: Bitmap)
    fun onFailure(failure: CaptureFailure)
    fun onSaved(result: SavedResult)
}

class CaptureRequest(@JvmField val callbackExecutor: Executor, @JvmField val callback: CaptureCallback)

/** The state of one request: `captureCompleter` is done once the capture is. */
class RequestTracker(@JvmField val request: CaptureRequest) {
    @JvmField
    var aborted = false
    @JvmField
    var captured = false
    @JvmField
    val captureCompleter = Completer()

    fun markCaptured() {
        captured = true
    }
}

class CaptureRequestHandler(@JvmField val tracker: RequestTracker)

/** Hands an image (kind 0) or a bitmap (kind 1) to the request's callback. */
class OutputTask(@JvmField val request: CaptureRequest, @JvmField val value: Any, @JvmField val kind: Int) : Runnable {
    override fun run() {
        if (kind == 0) request.callback.onCaptured(value as CapturedImage) else request.callback.onBitmap(value as Bitmap)
    }
}

/** Hands a failure (kind 1) or a saved result (kind 2) to the request's callback. */
class CallbackTask(@JvmField val kind: Int, @JvmField val request: CaptureRequest, @JvmField val value: Any) : Runnable {
    override fun run() {
        if (kind == 1) request.callback.onFailure(value as CaptureFailure) else request.callback.onSaved(value as SavedResult)
    }
}
