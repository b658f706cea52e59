/*
 * Runs one of many small jobs, chosen by the integer code what. run casts the two untyped
 * payloads, one and extra, to the types that code expects, so whoever creates the task must pair
 * the code and payloads correctly or a ClassCastException follows at run time. The jobs include
 * restoring a stored token into a manager's cache, refreshing the camera list, tearing down the
 * camera runtime, releasing surfaces and image writers, and handing results to callbacks. Others
 * complete futures, run work under a thread priority or a serial queue, and forward image capture
 * events to a request's callback executor. Jobs that change shared collections usually hold the
 * owning object's lock while they do it.
 */
package app.dispatch

import action.Action
import action.ActionRunner
import appcheck.AppCheckToken
import appcheck.TokenManager
import appcheck.TokenStorage
import async.FutureHolder
import camera.CameraExecutor
import camera.CameraIdentifier
import camera.CameraRuntime
import camera.CameraUnavailableError
import camera.CaptureFailure
import camera.CapturedImage
import camera.ImageInfo
import camera.ImageListener
import camera.ImageResult
import camera2.CameraController
import camera2.CameraImpl
import camera2.CaptureConfig
import camera2.CaptureResultDispatcher
import camera2.CaptureResultListener
import camera2.Ordinals
import checks.StateChecks
import compat.CameraAccessError
import concurrent.Completer
import concurrent.SettableFuture
import executors.DelegatingFuture
import executors.PriorityThreadFactory
import imagecapture.CallbackTask
import imagecapture.CaptureRequestHandler
import imagecapture.OutputTask
import inject.LazySet
import inject.OptionalProvider
import lifecycle.LifecycleRegistry
import listeners.TaskListenerRegistry
import output.SavedResult
import plugin.TextureRegistryState
import presence.CameraPresenceSource
import providers.Provider
import providers.ProviderHandler
import serial.SerialExecutor
import session.AttachInfo
import session.ResultCallback
import session.SessionState
import session.StateObserver
import surface.SurfaceEntry
import surface.SurfaceOutput
import text.TextUtil
import texture.Frame
import texture.TextureSlot
import work.WorkDispatcher
import writer.ImageWriterHolder

import android.app.job.JobParameters
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.camera2.TotalCaptureResult
import android.os.Process
import android.os.StrictMode
import android.util.Log
import android.view.Surface
import android.view.ViewGroup

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.tasks.TaskCompletionSource

import id.flutter.flutter_background_service.BackgroundService

import java.util.HashSet
import java.util.concurrent.Callable
import java.util.concurrent.Executor

import org.json.JSONObject

class DispatchTask(@JvmField val what: Int, @JvmField val one: Any?, @JvmField val extra: Any?): Runnable {

    /**
     * Sets up code 9, which releases both objects, with the texture in one and the surface in
     * extra.
     */
    constructor(surface: Surface, surfaceTexture: SurfaceTexture) : this(9, surfaceTexture, surface)

    override fun run() {
        when(what){
            3->{
                // Reads the stored token type and token text from shared preferences, restores a
                // parsed token into the manager's cache, and then completes the task source with
                // null, whether or not a token was restored.
                one as TokenManager;
                val completer = extra as TaskCompletionSource<Any?>;
                val storage = one.storage
                val tag: String = TokenStorage.logger.tag
                val preferences = storage.preferences
                val tokenType = (preferences.get() as SharedPreferences)
                    .getString("com.google.firebase.appcheck.TOKEN_TYPE", null)
                val tokenJson = (preferences.get() as SharedPreferences)
                    .getString("com.google.firebase.appcheck.APP_CHECK_TOKEN", null)
                var appCheckTokenHolder: AppCheckToken? = null
                if (tokenType != null && tokenJson != null) {
                    try {
                        // The type text maps to an index: the default type gives 1, the unknown
                        // type keeps 2, and any other text throws and is handled by the catch
                        // below. Ordinals.ordinalOf then turns the index into the branch that
                        // picks the parser.
                        var typeIndex = 2
                        if (tokenType == "DEFAULT_APP_CHECK_TOKEN") {
                            typeIndex = 1
                        } else if (tokenType != "UNKNOWN_APP_CHECK_TOKEN") {
                            throw IllegalArgumentException("No enum constant com.google.firebase.appcheck.internal.StorageHelper.TokenType."
                                + tokenType)
                        }
                        when (Ordinals.ordinalOf(typeIndex)) {
                            0 -> appCheckTokenHolder = AppCheckToken.parseDefault(tokenJson)
                            1 -> appCheckTokenHolder = AppCheckToken.parseUnknown(tokenJson)
                            else -> Log.e(tag, "Reached unreachable section in #retrieveAppCheckToken()", null)
                        }
                    } catch (e: IllegalArgumentException) {
                        // A stored type that cannot be read is logged, and both preference keys
                        // are removed, so a later read finds nothing instead of failing in the
                        // same way again.
                        Log.e(tag,
                            TextUtil.builderOf("Failed to parse TokenType of stored token  with type [", tokenType,
                                "] with exception: ").append(e.message).toString(), null)
                        (preferences.get() as SharedPreferences).edit()
                            .remove("com.google.firebase.appcheck.APP_CHECK_TOKEN")
                            .remove("com.google.firebase.appcheck.TOKEN_TYPE").apply()
                        appCheckTokenHolder = null
                    }
                }
                // When nothing was stored or parsing failed, any token already in the cache is
                // left as it is.
                if (appCheckTokenHolder != null) {
                    one.cachedToken = appCheckTokenHolder;
                }
                completer.setResult(null);
            }
            19->{
                one as TextureRegistryState;
                extra as TextureSlot;
                // All steps run under the registry's lock, so moving the slot from pending to
                // active and the dispatches that follow happen as one step for others holding that
                // lock.
                synchronized(one){
                    // The copy is taken before the new slot is added. As a result, the loop
                    // re-dispatches only the slots that were already active, and it does so after
                    // the new slot.
                    val earlierActive: HashSet<TextureSlot> = HashSet(one.activeSlots);
                    one.pendingSlots.remove(extra);
                    one.activeSlots.add(extra);
                    val frame = extra.frame
                    val entry = frame?.entry
                    // A slot whose frame or entry is missing, or whose handle is no longer alive,
                    // is removed from the id map when its frame has an id. It is still dispatched
                    // either way.
                    if (frame == null || entry == null || !entry.handle.isAlive()) {
                        if (extra.frame?.id() != null)
                            one.slotsById.remove(extra.frame?.id());
                    }
                    one.dispatch(extra);
                    for (slot: TextureSlot in earlierActive) {
                        one.dispatch(slot);
                    }
                }
            }
            11->{
                one as CameraPresenceSource;
                extra as Completer;
                try {
                    // Each camera id becomes a CameraIdentifier holding a one-item list. Listeners
                    // receive the result through publish before the completer finishes. On an
                    // access error, both receive the same CameraUnavailableError.
                    val ids = one.cameraManager.getCameraIdList()
                    val list = ids.map { CameraIdentifier(mutableListOf(it), null) }
                    Log.d("Camera2PresenceSrc",
                        "[FetchData] Refreshed camera list: " + list.joinToString())
                    one.publish(list, null)
                    extra.set(list)
                } catch (e: CameraAccessError) {
                    Log.e("Camera2PresenceSrc", "[FetchData] Failed to get camera list for refresh.", e)
                    val error = CameraUnavailableError(e)
                    one.publish(null, error)
                    extra.setException(error)
                }
            }
            21 ->{
                one as CameraRuntime;
                extra as Completer;
                val factory = one.cameraFactory
                val coordinator = factory.coordinator
                // The coordinator's sets, maps and listeners are cleared, and the operating mode
                // is reset to 0, under the coordinator's lock. The state tracker is reset only
                // after that.
                synchronized(coordinator.lock){
                    coordinator.concurrentCameraIdSets.clear()
                    coordinator.concurrentCameraIdMap.clear()
                    coordinator.modeListeners.clear()
                    coordinator.activeCameraInfos.clear()
                    coordinator.operatingMode = 0
                }
                factory.cameraStateTracker.reset()

                // With no handler thread, this teardown is skipped. Otherwise the executor service
                // is shut down at most once, checked under the executor's lock, and then the
                // handler thread quits.
                one.handlerThread?.let {

                    val executor: Executor = one.executor;
                    if (executor is CameraExecutor) {
                        synchronized(executor.lock){
                            if(!executor.executorService.isShutdown){
                                executor.executorService.shutdown()
                            }
                        }
                    }
                    one.handlerThread.quit();
                }

                // The completer is set to null even when there was no thread to stop.
                extra.set(null);
            }
            0->{
                one as SurfaceConsumer; extra as Surface;
                one.provideSurface(extra);
            }
            5->{
                extra as JobParameters
                one as JobInfoSchedulerService;
                one.jobFinished(extra, false);
            }
            4->{
                extra as JSONObject;
                one as BackgroundService;
                BackgroundService.a(one, extra);
            }
            6->{

                extra as TotalCaptureResult;
                one as CaptureResultDispatcher;
                // Listeners that return true are collected and removed after the loop, so the
                // listener collection is not changed while it is being iterated.
                val finished: HashSet<CaptureResultListener> = HashSet();
                val listeners = one.listeners;

                for (listener: CaptureResultListener in listeners) {
                    if (listener.onCaptureResult(extra)) {
                        finished.add(listener);
                    }
                }
                if (!finished.isEmpty()) {
                    listeners.removeAll(finished);
                }
            }
            7->{
                extra as String;
                one as CameraImpl;
                one.debugLog("Use case $extra INACTIVE", null);
                val useCaseToAttachInfoMap = one.attachState.attachInfoMap;
                // The use case is marked inactive, and its entry is removed only if it is no
                // longer attached as well. The session is updated in every case, even for an
                // unknown use case.
                if (useCaseToAttachInfoMap.containsKey(extra)) {
                    val attachInfo: AttachInfo = useCaseToAttachInfoMap.get(extra)!!;
                    attachInfo.active = false;
                    if (!attachInfo.attached)
                        useCaseToAttachInfoMap.remove(extra);
                }
                one.updateSession();
            }
            2->{
                extra as Action;
                one as WorkDispatcher;
                // The action runs later on the dispatcher's queue, not on the thread that runs
                // this task.
                one.queue.submit(ActionRunner(extra, one));
            }
            18->{
                extra as Frame;
                one as TextureSlot;

                // The frame is prepared before it is stored in the slot, so the ready callback
                // only sees a prepared frame.
                extra.prepare.run();
                one.frame = extra;
                one.onFrameReady.run();
            }
            1->{
                one as TaskListenerRegistry;
                // A null extra throws here, before the lock is taken and before anything is
                // removed.
                Preconditions.checkNotNull(extra);
                // The three removals happen under the task's lock, so they appear as one step to
                // others holding that lock.
                synchronized(one.task.a){
                    one.handlers.remove(extra);
                    one.queue.remove(extra);
                    LifecycleRegistry.instance.remove(extra);
                }
            }
            22 ->{
                val otherEntry = extra as SurfaceEntry?;
                one as SurfaceEntry;
                one.release()
                // The second entry is optional; the first is released in every case.
                if(otherEntry!=null){
                    otherEntry.release()
                }
            }
            14->{
                one as LazySet; extra as Provider;
                synchronized(one){
                    // While values is still null, the provider is queued for later. Once values
                    // exists, the provider's value is fetched right away. Both paths run under the
                    // set's lock.
                    if (one.values == null) {
                        one.pendingProviders.add(extra);
                    } else {
                        one.values.add(extra.get());
                    }
                }
            }
            10->{
                one as CameraController;extra as CaptureConfig;
                one.applyConfig(extra);
            }
            12->{
                one as SurfaceEntry;extra as ImageWriterHolder;
                // The entry is released, then the active flag is cleared, and then the writer is
                // closed if one is present.
                one.release()
                extra.active.set(false)
                val imageWriter = extra.imageWriter
                if (imageWriter != null) {
                    imageWriter.close()
                }
            }
            23->{
                val result: ImageResult = one as ImageResult;
                val callback: ResultCallback = extra as ResultCallback;
                callback.onResult(result);
            }
            20->{
                val output: SurfaceOutput = one as SurfaceOutput;
                val callback: ResultCallback = extra as ResultCallback;
                callback.onResult(output);
            }
            16->{
                val callable: Callable<Any?> = (one as Callable<Any?>);
                // The holder's future must be a DelegatingFuture. The callable's return value, or
                // the exception it throws, completes that future, so an exception from the
                // callable does not escape run.
                val future: SettableFuture<Any?> = (extra as FutureHolder<Any?>).future as DelegatingFuture<Any?>;
                try {
                    future.set(callable.call());
                } catch (e: Exception) {
                    future.setException(e);
                }
                return;
            }
            15->{
                one as PriorityThreadFactory;
                extra as Runnable;
                // The priority and the optional strict mode policy apply to the current thread,
                // and they stay in effect while the wrapped runnable runs on that thread.
                Process.setThreadPriority(one.priority);
                val policy = one.threadPolicy;
                if (policy != null) {
                    StrictMode.setThreadPolicy(policy)
                }
                extra.run();
            }
            13->{
                one as OptionalProvider;
                extra as Provider
                // provide can succeed only once; a second call finds the delegate already set and
                // throws. The pending handler is taken and cleared under the lock, and it is then
                // called outside the lock with the new provider.
                if (one.delegate !== OptionalProvider.NOT_PROVIDED) {
                    throw IllegalStateException("provide() can be called only once.");
                }
                val listener: ProviderHandler?;
                synchronized(one){
                    listener = one.handler;
                    one.handler = null;
                    one.delegate = extra;
                }
                listener!!.handle(extra);
            }
            24->{
                one as ImageListener;extra as ImageInfo;
                one.onImage(extra);
            }
            9->{
                extra as Surface
                one as SurfaceTexture
                extra.release()
                one.release()
            }
            8->{
                one as StateObserver; extra as SessionState;
                one.onStateChanged(extra);
            }
            17->{
                one as SerialExecutor;
                extra as Runnable;
                val permits = one.permits;
                try {
                    extra.run();
                } finally {
                    permits.release();
                    one.scheduleNext();
                }
            }
            25->{
                val container = one as ViewGroup;
                container.endViewTransition(null);
                throw NullPointerException();
            }
            26->{
                one as CaptureRequestHandler;
                val image: AutoCloseable = extra as CapturedImage;
                val tracker = one.tracker;
                android.support.v4.media.session.a_2.b();
                // For an aborted request, the image is closed because no one will receive it.
                // Otherwise the capture future must already be done, the tracker is marked as
                // captured, and the image goes to the request's callback executor.
                if (tracker.aborted) {
                    image.close();
                } else {
                    StateChecks.checkState("onImageCaptured() must be called before onFinalResult()", tracker.captureCompleter.future.isDone);
                    tracker.markCaptured();
                    val request = tracker.request;
                    request.callbackExecutor.execute(OutputTask(request, image, 0));
                }
            }
            27->{
                one as CaptureRequestHandler;
                extra as SavedResult;
                val tracker = one.tracker;
                android.support.v4.media.session.a_2.b();
                // An aborted request drops the saved result without any callback.
                if (!tracker.aborted) {
                    StateChecks.checkState("onImageCaptured() must be called before onFinalResult()", tracker.captureCompleter.future.isDone);
                    tracker.markCaptured();
                    val request = tracker.request;
                    request.callbackExecutor.execute(CallbackTask(2, request, extra));
                }
            }
            28->{
                one as CaptureRequestHandler;
                extra as Bitmap;
                val tracker = one.tracker;
                android.support.v4.media.session.a_2.b();
                // The bitmap path does not check the capture future or mark the tracker; it only
                // checks for an abort before passing the bitmap on.
                if (!tracker.aborted) {
                    val request = tracker.request;
                    request.callbackExecutor.execute(OutputTask(request, extra, 1));
                }
            }
            else-> {
                // Any code not listed above is treated as a capture failure. It goes through the
                // same abort check, completion check and marking as the saved result case before
                // the failure is passed on.
                one as CaptureRequestHandler;
                extra as CaptureFailure;
                val tracker = one.tracker;
                android.support.v4.media.session.a_2.b();
                if (!tracker.aborted) {
                    StateChecks.checkState("onImageCaptured() must be called before onFinalResult()", tracker.captureCompleter.future.isDone);
                    tracker.markCaptured();
                    android.support.v4.media.session.a_2.b();
                    val request = tracker.request;
                    request.callbackExecutor.execute(CallbackTask(1, request, extra));
                }
            }
        }
    }

}
