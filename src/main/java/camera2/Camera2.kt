package camera2

import android.hardware.camera2.TotalCaptureResult
import android.util.Log
import session.AttachInfo

class CaptureConfig

class CameraController {
    /** The config in force. */
    @JvmField
    var config: CaptureConfig? = null

    fun applyConfig(config: CaptureConfig) {
        this.config = config
    }
}

class UseCaseAttachState {
    @JvmField
    val attachInfoMap = LinkedHashMap<String, AttachInfo>()
}

class CameraImpl {
    @JvmField
    val attachState = UseCaseAttachState()
    /** The use cases of the current session: those both attached and active. */
    @JvmField
    var sessionUseCases: List<String> = emptyList()

    fun debugLog(message: String, throwable: Throwable?) {
        Log.d("Camera2CameraImpl", message, throwable)
    }

    fun updateSession() {
        sessionUseCases = attachState.attachInfoMap.filter { it.value.attached && it.value.active }.keys.toList()
    }
}

interface CaptureResultListener {
    /** Returns true when the listener is done and is to be removed. */
    fun onCaptureResult(result: TotalCaptureResult): Boolean
}

class CaptureResultDispatcher {
    @JvmField
    val listeners = HashSet<CaptureResultListener>()
}

object Ordinals {
    /** The ordinal of the token type numbered `type`, from 1. */
    @JvmStatic
    fun ordinalOf(type: Int): Int = type - 1
}
