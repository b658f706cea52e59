package serial

import app.dispatch.DispatchTask
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore

/** Runs its tasks on `executor` one at a time, in order. */
class SerialExecutor(@JvmField val executor: Executor) : Executor {
    @JvmField
    val permits = Semaphore(1)
    private val tasks = ConcurrentLinkedQueue<Runnable>()

    override fun execute(command: Runnable) {
        tasks.add(DispatchTask(17, this, command))
        scheduleNext()
    }

    /** Checks the queue again after a release, so a task queued meanwhile is not left behind. */
    fun scheduleNext() {
        while (!tasks.isEmpty() && permits.tryAcquire()) {
            val next = tasks.poll()
            if (next != null) return executor.execute(next)
            permits.release()
        }
    }
}
