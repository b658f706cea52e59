/*
 * Wraps CameraManager so that a CameraAccessException thrown while listing camera ids comes back
 * as this module's CameraAccessError, with the original as its cause.
 */
package compat

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager

class CameraAccessError(cause: Throwable?) : Exception(cause)

class CameraManagerWrapper(@JvmField val manager: CameraManager) {
    fun getCameraIdList(): Array<String> = try {
        manager.cameraIdList
    } catch (e: CameraAccessException) {
        throw CameraAccessError(e)
    }
}
