/*
 * Adds set and setException to CompletableFuture. Completer fills one such future; as with
 * complete, only the first outcome takes effect.
 */
package concurrent

import java.util.concurrent.CompletableFuture

open class SettableFuture<T> : CompletableFuture<T>() {
    fun set(value: T): Boolean = complete(value)

    fun setException(e: Throwable): Boolean = completeExceptionally(e)
}

/** Completes its future. */
class Completer(@JvmField val future: SettableFuture<Any?> = SettableFuture()) {
    fun set(value: Any?) {
        future.set(value)
    }

    fun setException(e: Throwable) {
        future.setException(e)
    }
}
