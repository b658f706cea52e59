package executors

import android.os.StrictMode
import app.dispatch.DispatchTask
import concurrent.SettableFuture
import java.util.concurrent.ThreadFactory

class DelegatingFuture<T> : SettableFuture<T>()

/** Its threads set `priority` and `threadPolicy` (when not null) before they run. */
class PriorityThreadFactory(@JvmField val priority: Int, @JvmField val threadPolicy: StrictMode.ThreadPolicy?) : ThreadFactory {
    override fun newThread(r: Runnable): Thread = Thread(DispatchTask(15, this, r))
}
