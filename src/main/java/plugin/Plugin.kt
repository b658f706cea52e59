package plugin

import messaging.CallResult
import texture.TextureSlot

/** Slots waiting for a frame, slots with one, and the active slots by frame id. */
class TextureRegistryState {
    @JvmField
    val activeSlots = HashSet<TextureSlot>()
    @JvmField
    val pendingSlots = HashSet<TextureSlot>()
    @JvmField
    val slotsById = HashMap<Any?, Any?>()

    /** Maps the slot's frame id to the slot while the frame's handle is alive. */
    fun dispatch(slot: TextureSlot) {
        val frame = slot.frame
        if (frame?.entry?.handle?.isAlive() == true) {
            slotsById[frame.id()] = slot
        }
    }
}

/** Keeps the first value it is completed with. */
class PendingResult : CallResult {
    @JvmField
    var completed = false
    @JvmField
    var value: Any? = null

    fun complete(value: Any?) {
        if (!completed) {
            completed = true
            this.value = value
        }
    }
}
