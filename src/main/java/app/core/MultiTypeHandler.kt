/*
 * Provides one class that implements many small interfaces, with the integer kind choosing
 * behaviour in the few members that vary: construct picks a collection type and toString picks a
 * fixed text. Most interface methods do nothing or return a constant. Method calls are answered
 * with a null success, and binary messages are consumed without a reply. then turns a finished
 * task into a completed or failed task. The companion maps camera use cases to capture types and
 * holds a shared, nullable instance field.
 */
package app.core

import base.Component
import camera.ImageCapture
import camera.Preview
import camera.UseCase
import config.CaptureType
import engine.PluginBinding
import engine.ReplyCallback
import errors.ErrorCodeException
import messaging.BinaryHandler
import messaging.BufferCodec
import messaging.Call
import messaging.CallHandler
import messaging.CallResult
import plugin.PendingResult
import presence.PresenceObserver
import reflect.InstanceFactory
import reflect.OrderedTreeMap
import session.CallbackHandlerSource
import session.UiThreadCallbackHandler
import sharing.StreamSharing
import time.Clock
import util.UseCaseChecks

import android.os.SystemClock

import com.google.android.gms.internal.firebase_auth_api.zzac
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import java.nio.ByteBuffer
import java.util.TreeSet
import java.util.concurrent.ConcurrentSkipListMap

class MultiTypeHandler(@JvmField val kind: Int) : Component, PresenceObserver, CallHandler, InstanceFactory, Continuation<Any?, Any?>, Clock, BinaryHandler, CallbackHandlerSource {

    /**
     * Instances built from a plugin binding get kind 23, which takes the default branch in
     * construct and the inherited text in toString.
     */
    constructor(binding: PluginBinding) : this(23)

    override fun start() {
    }

    override fun accept(value: String?) {
    }

    override fun close() {
    }

    override fun finish() {
    }

    /**
     * Every call is answered with a null success. The cast requires the result to be a
     * PendingResult; any other type throws ClassCastException.
     */
    override fun onMethodCall(call: Call?, result: CallResult?) {
        (result as PendingResult).complete(null)
    }

    /**
     * As a task continuation, success becomes an already completed task holding null. Failure
     * becomes a failed task carrying an ErrorCodeException with code INTERNAL_ERROR, built from
     * the failed task's exception message.
     */
    override fun then(task: Task<Any?>): Any? {
        if (task.isSuccessful) {
            return Tasks.forResult(null)
        } else {
            val e: Exception? = task.getException();
            var message: String? = "";
            if(e!=null){
                message = e.message;
            }
            return Tasks.forException<Any?>(
                ErrorCodeException(
                    "INTERNAL_ERROR",
                    zzac.zzb(
                        message
                    )
                )
            )
        }
    }

    override fun construct(): Any {
        // Kind 14 gives a TreeSet and 15 a ConcurrentSkipListMap. Any other kind, such as 23 from
        // the binding constructor, gives an OrderedTreeMap built with true.
        when(kind){
            14 ->{
                return TreeSet<Any>();
            }
            15 ->{
                return ConcurrentSkipListMap<Any, Any>();
            }
            else ->{
                return OrderedTreeMap(true)
            }
        }
    }

    override fun elapsedTime(): Long {
        // Milliseconds since boot, including deep sleep, so the value keeps rising across sleep
        // and wall clock changes.
        return SystemClock.elapsedRealtime();
    }

    override fun toString(): String {
        // Only kind 19 has a fixed description; every other kind uses the inherited toString.
        when(kind){
            19->{
                return "Metadata{mIsReversedHorizontal=false, mIsReversedVertical=false, mLocation=null}";
            }

        }
        return super.toString()
    }

    override fun getCallbackHandler(index: Int): UiThreadCallbackHandler? {
        return null
    }

    override fun writeBuffer(buffer: ByteBuffer?, reply: ReplyCallback?) {
        // The buffer goes to BufferCodec.consume, and reply is never invoked.
        BufferCodec.consume(buffer);
    }

    override fun isEnabled(how: Int): Boolean {
        return false
    }

    override fun setItem(index: Int, obj: Any?) {
    }

    companion object {
        @JvmField
        var instance: MultiTypeHandler? = null

        // Maps a use case to the capture type it belongs to.
        @JvmStatic
        fun captureType(useCase: UseCase): CaptureType {
            // The checks run in order, so the first match wins; a use case that matches none gets
            // UNDEFINED.
            if (useCase is Preview) {
                return CaptureType.PREVIEW
            }
            if (useCase is ImageCapture) {
                return CaptureType.IMAGE_CAPTURE
            }
            if (UseCaseChecks.isVideoCapture(useCase)) {
                return CaptureType.VIDEO_CAPTURE
            }
            if (useCase is StreamSharing) {
                return CaptureType.STREAM_SHARING
            }
            return CaptureType.UNDEFINED
        }
    }

}
