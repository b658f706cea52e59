package texture

import android.graphics.SurfaceTexture

/** Alive until released; Robolectric does not track SurfaceTexture.isReleased. */
class TextureHandle(@JvmField val texture: SurfaceTexture) {
    private var released = false

    fun isAlive(): Boolean = !released

    fun release() {
        released = true
        texture.release()
    }
}

class FrameEntry(@JvmField val handle: TextureHandle)

/** `prepare` runs before the frame is set on a slot. */
class Frame(private val frameId: Long, @JvmField val entry: FrameEntry?, @JvmField val prepare: Runnable) {
    fun id(): Long = frameId
}

class TextureSlot(@JvmField val onFrameReady: Runnable) {
    @JvmField
    var frame: Frame? = null
}
