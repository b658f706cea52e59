/*
 * Holds a settable future for one result, a DelegatingFuture by default.
 */
package async

import concurrent.SettableFuture
import executors.DelegatingFuture

class FutureHolder<T>(@JvmField val future: SettableFuture<T> = DelegatingFuture())
