/*
 * Small session types: active and attached flags for a use case, result and state callbacks, and a
 * callback-handler lookup that may return null.
 */
package session

class AttachInfo(@JvmField var active: Boolean, @JvmField var attached: Boolean)

interface ResultCallback {
    fun onResult(result: Any)
}

class SessionState

interface StateObserver {
    fun onStateChanged(state: SessionState)
}

class UiThreadCallbackHandler

interface CallbackHandlerSource {
    fun getCallbackHandler(index: Int): UiThreadCallbackHandler?
}
