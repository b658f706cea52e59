package listeners

import com.google.firebase.storage.u_2
import java.util.concurrent.ConcurrentLinkedQueue

/** The listeners of `task`, kept under its lock. */
class TaskListenerRegistry(@JvmField val task: u_2) {
    @JvmField
    val handlers = HashMap<Any?, Any?>()
    @JvmField
    val queue = ConcurrentLinkedQueue<Any?>()
}
