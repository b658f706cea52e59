/*
 * Runs DispatchTask on the test thread with an operation code and two arguments, then checks the
 * camera-side effect of each code. The codes cover callbacks that receive values, capture-result
 * listeners being pruned, use cases going inactive, surfaces, textures and writers being released,
 * and a controller config being applied. Others publish camera presence, shut down a camera
 * runtime, and hand capture outputs to a request's callback executor. Capture requests use an
 * executor that only queues, so deliveries wait until deliver() runs them, and a test can tell
 * scheduling apart from delivery.
 */
package app.dispatch

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.hardware.camera2.TotalCaptureResult
import android.media.ImageWriter
import android.os.HandlerThread
import android.view.Surface
import camera.*
import camera2.*
import compat.CameraManagerWrapper
import concurrent.Completer
import imagecapture.*
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowTotalCaptureResult
import org.robolectric.util.ReflectionHelpers
import output.SavedResult
import presence.CameraPresenceSource
import session.*
import surface.SurfaceEntry
import surface.SurfaceOutput
import writer.ImageWriterHolder

@RunWith(RobolectricTestRunner::class)
class CameraJobsTest {
    /**
     * Builds a DispatchTask from the code and both arguments and runs it on this thread.
     */
    private fun run(what: Int, one: Any?, extra: Any?) = DispatchTask(what, one, extra).run()

    /**
     * A new Surface on its own SurfaceTexture; once it is released, Surface.isValid turns false.
     */
    private fun surface() = Surface(SurfaceTexture(0))

    @Test
    fun callbacksGetTheirValues() {
        val got = ArrayList<Any>()
        val surface = surface()
        // Codes 0, 8 and 24 pass the second argument to the listener given first, while codes 20
        // and 23 pass the first argument to the ResultCallback given second, so the list holds
        // each value in call order.
        run(0, object : SurfaceConsumer { override fun provideSurface(surface: Surface) { got.add(surface) } }, surface)
        val state = SessionState()
        run(8, object : StateObserver { override fun onStateChanged(state: SessionState) { got.add(state) } }, state)
        val callback = object : ResultCallback { override fun onResult(result: Any) { got.add(result) } }
        val output = SurfaceOutput()
        run(20, output, callback)
        val result = ImageResult()
        run(23, result, callback)
        val info = ImageInfo()
        run(24, object : ImageListener { override fun onImage(info: ImageInfo) { got.add(info) } }, info)
        assertEquals(listOf(surface, state, output, result, info), got)
    }

    @Test
    fun captureResultRemovesListenersThatAreDone() {
        val dispatcher = CaptureResultDispatcher()
        val seen = ArrayList<TotalCaptureResult>()
        // `done` returns true after recording, which asks to be removed; `waiting` records too but
        // returns false, so it stays.
        val done = object : CaptureResultListener { override fun onCaptureResult(result: TotalCaptureResult) = seen.add(result) }
        val waiting = object : CaptureResultListener { override fun onCaptureResult(result: TotalCaptureResult) = !seen.add(result) }
        dispatcher.listeners.addAll(listOf(done, waiting))
        val result = ShadowTotalCaptureResult.newTotalCaptureResult()
        // Code 6 gives the result to every listener and drops those that returned true; each
        // listener sees it once.
        run(6, dispatcher, result)
        assertEquals(listOf(result, result), seen)
        assertEquals(setOf(waiting), dispatcher.listeners)
    }

    @Test
    fun inactiveUseCaseIsDroppedOnlyWhenDetached() {
        val camera = CameraImpl()
        val map = camera.attachState.attachInfoMap
        // AttachInfo takes active first, then attached: all three entries start active, and only
        // "detached" is not attached.
        map["attached"] = AttachInfo(true, true)
        map["detached"] = AttachInfo(true, false)
        map["other"] = AttachInfo(true, true)
        // An attached use case stays in the map with active set to false, while a detached one is
        // removed. The session list is rebuilt from entries that are both attached and active,
        // leaving only "other".
        run(7, camera, "attached")
        run(7, camera, "detached")
        assertFalse(map["attached"]!!.active)
        assertEquals(setOf("attached", "other"), map.keys)
        assertEquals(listOf("other"), camera.sessionUseCases)
        map["other"]!!.active = false
        // An unknown id changes no entry but still rebuilds the session list, which is empty now
        // that "other" is inactive.
        run(7, camera, "unknown")
        assertEquals(emptyList<String>(), camera.sessionUseCases)
    }

    @Test
    fun surfaceAndTextureAreReleased() {
        // The pair is tried both ways, code 9 with the texture first and the two-argument
        // DispatchTask constructor with the surface first, and each must release both.
        for (build in listOf<(Surface, SurfaceTexture) -> DispatchTask>({ s, t -> DispatchTask(9, t, s) }, ::DispatchTask)) {
            var released = false
            // release is overridden so the test sees the call directly.
            val texture = object : SurfaceTexture(0) {
                override fun release() { released = true }
            }
            val surface = Surface(texture)
            build(surface, texture).run()
            assertFalse(surface.isValid)
            assertTrue(released)
        }
    }

    @Test
    fun controllerAppliesConfig() {
        val controller = CameraController()
        val config = CaptureConfig()
        // Code 10 applies the config, so the controller then holds that exact instance.
        run(10, controller, config)
        assertSame(config, controller.config)
    }

    @Test
    fun presencePublishesCameraIds() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)!!
        // Registers two cameras with the shadow manager before the source lists ids.
        for (id in listOf("0", "1")) Shadow.extract<ShadowCameraManager>(manager).addCamera(id, ShadowCameraCharacteristics.newCameraCharacteristics())
        val source = CameraPresenceSource(CameraManagerWrapper(manager))
        val completer = Completer()
        // Code 11 lists the camera ids and publishes one CameraIdentifier per id, each with a
        // single-element ids list. It then completes the completer with that same list.
        run(11, source, completer)
        assertEquals(listOf(listOf("0"), listOf("1")), source.cameras!!.map { it.ids })
        assertSame(source.cameras, completer.future.get(1, TimeUnit.SECONDS))
    }

    /** A camera service that refuses to list its cameras. */
    @Implements(CameraManager::class)
    class FailingCameraManager : ShadowCameraManager() {
        @Implementation
        public override fun getCameraIdList(): Array<String> = throw CameraAccessException(CameraAccessException.CAMERA_ERROR)
    }

    @Test
    @Config(shadows = [FailingCameraManager::class])
    fun presencePublishesTheAccessError() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)!!
        val source = CameraPresenceSource(CameraManagerWrapper(manager))
        val completer = Completer()
        // When listing fails, the CameraAccessException comes back wrapped as a
        // CameraUnavailableError, which is published as the source's error and also fails the
        // completer.
        run(11, source, completer)
        assertTrue(source.error is CameraUnavailableError)
        val e = assertThrows(ExecutionException::class.java) { completer.future.get(1, TimeUnit.SECONDS) }
        assertSame(source.error, e.cause)
    }

    @Test
    fun surfaceEntriesAndWriterAreReleased() {
        val first = SurfaceEntry(surface())
        val holder = ImageWriterHolder(null)
        // Code 12 releases the entry's surface and clears the holder's active flag; a null writer
        // is accepted.
        run(12, first, holder)
        assertFalse(first.surface.isValid)
        assertFalse(holder.active.get())
        val writer = ImageWriter.newInstance(surface(), 1)
        // With a real writer, the same code also closes the writer.
        run(12, SurfaceEntry(surface()), ImageWriterHolder(writer))
        // Under Robolectric only this field shows that the writer is closed.
        assertFalse(ReflectionHelpers.getField<Boolean>(writer, "mIsWriterValid"))

        val a = SurfaceEntry(surface())
        val b = SurfaceEntry(surface())
        // Code 22 releases both entries, and with a null second entry it releases just the first.
        run(22, a, b)
        assertFalse(a.surface.isValid || b.surface.isValid)
        val alone = SurfaceEntry(surface())
        run(22, alone, null)
        assertFalse(alone.surface.isValid)
    }

    @Test
    fun runtimeShutsDown() {
        val factory = CameraFactory()
        // Each coordinator collection, the mode and the tracker get non-default values, so the
        // shutdown has to reset every one of them visibly.
        factory.coordinator.concurrentCameraIdSets.add(setOf("0", "1"))
        factory.coordinator.concurrentCameraIdMap["0"] = listOf("1")
        factory.coordinator.modeListeners.add(Any())
        factory.coordinator.activeCameraInfos.add(Any())
        factory.coordinator.operatingMode = 2
        factory.cameraStateTracker.states["0"] = "OPEN"
        val thread = HandlerThread("camera").apply { start() }
        val executor = CameraExecutor(Executors.newSingleThreadExecutor())
        val completer = Completer()
        // Code 21 empties the coordinator, resets the mode to 0, clears the state tracker, shuts
        // down the executor's service, ends the handler thread and completes the completer with
        // null.
        run(21, CameraRuntime(factory, executor, thread), completer)
        with(factory.coordinator) {
            assertTrue(concurrentCameraIdSets.isEmpty() && concurrentCameraIdMap.isEmpty() && modeListeners.isEmpty() && activeCameraInfos.isEmpty())
            assertEquals(0, operatingMode)
        }
        assertTrue(factory.cameraStateTracker.states.isEmpty())
        assertTrue(executor.executorService.isShutdown)
        // The thread may take a moment to quit, so wait with a bound before checking that it
        // stopped.
        thread.join(5000)
        assertFalse(thread.isAlive)
        assertTrue(completer.future.isDone)
        assertNull(completer.future.get(1, TimeUnit.SECONDS))

        val plain = CameraExecutor(Executors.newSingleThreadExecutor())
        val noThread = Completer()
        // Without a handler thread the executor service stays running, yet the completer still
        // completes with null.
        run(21, CameraRuntime(CameraFactory(), plain, null), noThread)
        assertFalse(plain.executorService.isShutdown)
        assertNull(noThread.future.get(1, TimeUnit.SECONDS))
    }

    /**
     * `delivered` gathers each callback value in arrival order and `queued` holds tasks sent to a
     * request's executor; JUnit makes a new instance per test, so both start empty in each.
     */
    private val delivered = ArrayList<Any>()
    private val queued = ArrayList<Runnable>()
    private val callback = object : CaptureCallback {
        override fun onCaptured(image: CapturedImage) { delivered.add(image) }
        override fun onBitmap(bitmap: Bitmap) { delivered.add(bitmap) }
        override fun onFailure(failure: CaptureFailure) { delivered.add(failure) }
        override fun onSaved(result: SavedResult) { delivered.add(result) }
    }

    /**
     * By default the tracker's capture completer is already completed and the request is not
     * aborted. Each call makes a new tracker that shares the same callback and queue.
     */
    private fun handler(captured: Boolean = true, aborted: Boolean = false) =
        CaptureRequestHandler(RequestTracker(CaptureRequest(Executor { queued.add(it) }, callback)).apply {
            if (captured) captureCompleter.set(null)
            this.aborted = aborted
        })

    private fun deliver(): List<Any> {
        // Runs the queued tasks without clearing them, so a later call runs earlier ones again;
        // callers use distinct() where that matters.
        queued.forEach { it.run() }
        return delivered
    }

    @Test
    fun capturedImageIsDeliveredOrClosed() {
        val image = CapturedImage()
        val handler = handler()
        // Code 26 marks the tracker captured and queues the image; nothing is delivered until the
        // queue runs.
        run(26, handler, image)
        assertTrue(delivered.isEmpty())
        assertEquals(listOf(image), deliver())
        assertTrue(handler.tracker.captured)
        assertFalse(image.closed)

        val aborted = CapturedImage()
        // An aborted request closes the image instead of delivering it.
        run(26, handler(aborted = true), aborted)
        assertTrue(aborted.closed)
        // If the capture completer is not completed, the state check fails with this message and
        // nothing is queued for delivery.
        val e = assertThrows(IllegalStateException::class.java) { run(26, handler(captured = false), CapturedImage()) }
        assertEquals("onImageCaptured() must be called before onFinalResult()", e.message)
        assertEquals(listOf(image), deliver().distinct())
    }

    @Test
    fun savedBitmapAndFailureAreDeliveredUnlessAborted() {
        val saved = SavedResult()
        val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        val failure = CaptureFailure()
        // Codes 27, 28 and 29 deliver a saved result, a bitmap and a failure. The bitmap goes out
        // even though its capture is not complete, and aborted requests deliver nothing.
        run(27, handler(), saved)
        run(28, handler(captured = false), bitmap)
        run(29, handler(), failure)
        run(27, handler(aborted = true), SavedResult())
        run(28, handler(aborted = true), bitmap)
        run(29, handler(aborted = true), CaptureFailure())
        assertEquals(listOf(saved, bitmap, failure), deliver())
        // A failure, unlike a bitmap, still needs the capture to be complete first.
        assertThrows(IllegalStateException::class.java) { run(29, handler(captured = false), failure) }
    }
}
