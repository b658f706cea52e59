/*
 * Runs DispatchTask codes that act outside the camera. They remove a listener from several
 * registries, run an Action on a queue, load a stored App Check token, hand work to services, and
 * give a provider once. They also resolve lazy sets, build prioritized threads, complete futures
 * from a Callable, execute serially and track texture slots. Each test runs a task synchronously
 * and checks its effect on plain objects, shadows or shared preferences.
 */
package app.dispatch

import android.app.job.JobParameters
import android.graphics.SurfaceTexture
import android.os.Process
import android.os.StrictMode
import android.view.View
import android.widget.FrameLayout
import action.Action
import appcheck.*
import async.FutureHolder
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.storage.u_2
import executors.PriorityThreadFactory
import id.flutter.flutter_background_service.BackgroundService
import inject.LazySet
import inject.OptionalProvider
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import lifecycle.LifecycleRegistry
import listeners.TaskListenerRegistry
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import plugin.TextureRegistryState
import providers.Provider
import providers.ProviderHandler
import serial.SerialExecutor
import texture.*
import work.WorkDispatcher

@RunWith(RobolectricTestRunner::class)
class ServiceJobsTest {
    private fun run(what: Int, one: Any?, extra: Any?) = DispatchTask(what, one, extra).run()

    /**
     * A Provider that always returns the given value.
     */
    private fun provider(value: Any?) = object : Provider { override fun get() = value }

    @Test
    fun listenerLeavesEveryRegistry() {
        // Both listeners sit in the registry's handlers, its queue and the shared
        // LifecycleRegistry, so removing one can be checked in all three while the other stays.
        val registry = TaskListenerRegistry(u_2())
        for (listener in listOf("gone", "kept")) {
            registry.handlers[listener] = Any()
            registry.queue.add(listener)
            LifecycleRegistry.instance.items.add(listener)
        }
        // Code 1 takes the listener out of the handler map, the queue and the shared lifecycle
        // set.
        run(1, registry, "gone")
        assertEquals(setOf("kept"), registry.handlers.keys)
        assertEquals(listOf("kept"), registry.queue.toList())
        assertFalse("gone" in LifecycleRegistry.instance.items)
        assertTrue("kept" in LifecycleRegistry.instance.items)
    }

    @Test
    fun actionRunsOnTheQueue() {
        val dispatcher = WorkDispatcher(Executors.newSingleThreadExecutor())
        var thread: Thread? = null
        // Code 2 runs the action on the dispatcher's queue, not on the calling thread.
        run(2, dispatcher, object : Action { override fun perform() { thread = Thread.currentThread() } })
        // Shutting down and awaiting termination makes sure the action has run and its write to
        // `thread` is visible here.
        dispatcher.queue.shutdown()
        assertTrue(dispatcher.queue.awaitTermination(5, TimeUnit.SECONDS))
        assertNotSame(Thread.currentThread(), thread!!)
    }

    @Test
    fun storedTokenIsLoaded() {
        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("appcheck", 0)
        val manager = TokenManager(TokenStorage(provider(preferences)))
        fun load(type: String?, json: String?): String? {
            // Stores a type and a JSON text under the two App Check keys; a null value removes the
            // key.
            preferences.edit().putString("com.google.firebase.appcheck.TOKEN_TYPE", type)
                .putString("com.google.firebase.appcheck.APP_CHECK_TOKEN", json).commit()
            val done = TaskCompletionSource<Any?>()
            // Code 3 loads the stored token into the manager's cache and completes the source with
            // null.
            run(3, manager, done)
            assertTrue(done.task.isSuccessful && done.task.result == null)
            return manager.cachedToken?.token
        }
        // The DEFAULT type reads the JSON "token" field, while the UNKNOWN type keeps the stored
        // text as it is.
        assertEquals("abc", load("DEFAULT_APP_CHECK_TOKEN", """{"token":"abc"}"""))
        assertEquals("raw", load("UNKNOWN_APP_CHECK_TOKEN", "raw"))
        // An unrecognized type leaves the cached token unchanged and clears both stored keys; with
        // nothing stored, the cache also stays as it was.
        assertEquals("raw", load("OTHER", "x"))
        assertTrue(preferences.all.isEmpty())
        assertEquals("raw", load(null, null))
    }

    @Test
    fun servicesGetTheirJobs() {
        val service = BackgroundService()
        val json = JSONObject()
        // Code 4 hands the JSON to the background service, which keeps the same object.
        run(4, service, json)
        assertSame(json, service.received)
        val jobs = JobInfoSchedulerService()
        // Code 5 makes the scheduler service finish the job without asking for a reschedule.
        run(5, jobs, Shadow.newInstanceOf(JobParameters::class.java))
        assertTrue(shadowOf(jobs).isJobFinished)
        assertFalse(shadowOf(jobs).isRescheduleNeeded)
    }

    @Test
    fun providerIsGivenOnce() {
        val handled = ArrayList<Provider>()
        val optional = OptionalProvider(object : ProviderHandler { override fun handle(provider: Provider) { handled.add(provider) } })
        val given = provider(1)
        // Code 13 passes the provider to the handler once and installs it as the delegate.
        run(13, optional, given)
        assertEquals(listOf(given), handled)
        assertSame(given, optional.delegate)
        // Once a provider is in place, any later provider is refused.
        val e = assertThrows(IllegalStateException::class.java) { run(13, optional, provider(2)) }
        assertEquals("provide() can be called only once.", e.message)
    }

    @Test
    fun lazySetQueuesUntilResolved() {
        val set = LazySet()
        // Before get(), code 14 only queues the provider, so values stays null.
        run(14, set, provider("a"))
        assertNull(set.values)
        assertEquals(setOf("a"), set.get())
        // After resolution, code 14 adds the provided value straight into values.
        run(14, set, provider("b"))
        assertEquals(setOf("a", "b"), set.values)
    }

    @Test
    fun threadPriorityAndPolicyAreSetFirst() {
        val policy = StrictMode.ThreadPolicy.Builder().detectAll().build()
        val factory = PriorityThreadFactory(Process.THREAD_PRIORITY_BACKGROUND, policy)
        val seen = ArrayList<Any>()
        val task = Runnable { seen.addAll(listOf(Process.getThreadPriority(Process.myTid()), StrictMode.getThreadPolicy().toString())) }
        // Code 15 runs the task on this thread under the factory's priority and policy. newThread
        // wraps the task the same way on a new thread, so both runs must record the same two
        // values.
        run(15, factory, task)
        factory.newThread(task).apply { start(); join() }
        val expected = listOf(Process.THREAD_PRIORITY_BACKGROUND, policy.toString())
        assertEquals(expected + expected, seen)
    }

    @Test
    fun callableCompletesTheFuture() {
        val value = FutureHolder<Any?>()
        // Code 16 calls the Callable and sets its value on the holder's future; a thrown exception
        // fails the future, with that exact exception as the cause.
        run(16, Callable { "v" }, value)
        assertEquals("v", value.future.get(1, TimeUnit.SECONDS))
        val failed = FutureHolder<Any?>()
        val error = Exception("no")
        run(16, Callable { throw error }, failed)
        assertSame(error, assertThrows(ExecutionException::class.java) { failed.future.get(1, TimeUnit.SECONDS) }.cause)
    }

    @Test
    fun serialExecutorRunsOneAtATime() {
        val submitted = ArrayList<Runnable>()
        // The inner executor only records tasks, so each submission can be counted and run by
        // hand.
        val serial = SerialExecutor(Executor { submitted.add(it) })
        val ran = ArrayList<String>()
        serial.execute { ran.add("a") }
        serial.execute { ran.add("b") }
        // The first task holds the single permit, so the second stays queued.
        assertEquals(1, submitted.size)
        // Running the first task frees the permit and schedules the next one, which gives a second
        // submission.
        submitted[0].run()
        assertEquals(2, submitted.size)
        submitted[1].run()
        assertEquals(listOf("a", "b"), ran)
        // With both tasks done the permit is back, so the next execute goes straight through.
        assertEquals(1, serial.permits.availablePermits())
    }

    @Test
    fun slotGetsPreparedFrame() {
        val steps = ArrayList<String>()
        val slot = TextureSlot { steps.add("ready") }
        val frame = Frame(1, null) { steps.add("prepare") }
        // Code 18 runs the frame's prepare step, sets the frame on the slot, then runs the slot's
        // ready callback, in that order.
        run(18, slot, frame)
        assertSame(frame, slot.frame)
        assertEquals(listOf("prepare", "ready"), steps)
    }

    @Test
    fun pendingSlotBecomesActive() {
        val state = TextureRegistryState()
        // Each slot holds a frame with the given id and a live texture handle.
        fun slot(id: Long) = TextureSlot {}.apply { frame = Frame(id, FrameEntry(TextureHandle(SurfaceTexture(0)))) {} }
        val earlier = slot(1)
        state.activeSlots.add(earlier)
        val added = slot(2)
        state.pendingSlots.add(added)
        // Code 19 moves the slot from pending to active and keeps the earlier active slot.
        // slotsById then maps both 1 and 2, so the earlier slot is mapped as well.
        run(19, state, added)
        assertEquals(setOf(earlier, added), state.activeSlots)
        assertTrue(state.pendingSlots.isEmpty())
        assertEquals(mapOf(1L to earlier, 2L to added), state.slotsById)

        // After the handle is released, running again leaves only id 1 mapped, so a dead frame's
        // id is not kept.
        added.frame!!.entry!!.handle.release()
        run(19, state, added)
        assertEquals(mapOf(1L to earlier), state.slotsById)
    }

    @Test
    fun viewTransitionEndsThenThrows() {
        var ended = false
        val container = object : FrameLayout(RuntimeEnvironment.getApplication()) {
            override fun endViewTransition(view: View?) { ended = true }
        }
        // Code 25 calls endViewTransition on the container with the null view, then throws
        // NullPointerException.
        assertThrows(NullPointerException::class.java) { run(25, container, null) }
        assertTrue(ended)
    }
}
