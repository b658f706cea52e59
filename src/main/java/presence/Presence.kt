package presence

import base.Component
import camera.CameraIdentifier
import compat.CameraManagerWrapper

interface PresenceObserver : Component

/** Keeps the latest camera list and the latest error it publishes. */
class CameraPresenceSource(@JvmField val cameraManager: CameraManagerWrapper) {
    @JvmField
    var cameras: List<CameraIdentifier>? = null
    @JvmField
    var error: Throwable? = null

    fun publish(cameras: List<CameraIdentifier>?, error: Throwable?) {
        if (cameras != null) this.cameras = cameras
        if (error != null) this.error = error
    }
}
