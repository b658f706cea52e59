/*
 * Tests MultiTypeHandler through each interface it implements, casting to that interface in every
 * test. As a CallHandler it completes results with null, and as a Continuation it maps a task's
 * success or failure to a new task. As an InstanceFactory it builds the collection chosen by its
 * kind, as a Clock it follows SystemClock, and as a BinaryHandler it drains buffers. A handler
 * built from a PluginBinding is checked separately.
 */
package app.core

import android.os.SystemClock
import camera.ImageCapture
import camera.Preview
import camera.UseCase
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import config.CaptureType
import engine.PluginBinding
import errors.ErrorCodeException
import java.nio.ByteBuffer
import java.time.Duration
import java.util.TreeSet
import java.util.concurrent.ConcurrentSkipListMap
import messaging.BinaryHandler
import messaging.CallHandler
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import plugin.PendingResult
import reflect.InstanceFactory
import reflect.OrderedTreeMap
import session.CallbackHandlerSource
import sharing.StreamSharing
import time.Clock

@RunWith(RobolectricTestRunner::class)
class MultiTypeHandlerTest {
    @Test
    fun methodCallCompletesWithNull() {
        val result = PendingResult()
        (MultiTypeHandler(0) as CallHandler).onMethodCall(null, result)
        assertTrue(result.completed)
        assertNull(result.value)
    }

    @Test
    fun thenMapsSuccessAndFailure() {
        val handler: Continuation<Any?, Any?> = MultiTypeHandler(0)
        // An input task that succeeded with "x" maps to a successful task whose result is null.
        val success = handler.then(Tasks.forResult("x")) as Task<*>
        assertTrue(success.isSuccessful)
        assertNull(success.result)
        // A failed input task maps to a failed task whose ErrorCodeException has code
        // INTERNAL_ERROR and keeps the cause's message, here "broken".
        val failure = handler.then(Tasks.forException(IllegalStateException("broken"))) as Task<*>
        val e = failure.exception as ErrorCodeException
        assertEquals("INTERNAL_ERROR", e.code)
        assertEquals("broken", e.message)
    }

    @Test
    fun constructPicksTheCollection() {
        assertTrue((MultiTypeHandler(14) as InstanceFactory).construct() is TreeSet<*>)
        assertTrue(MultiTypeHandler(15).construct() is ConcurrentSkipListMap<*, *>)
        // Kind 3 builds an OrderedTreeMap that accepts null values, so "a" mapped to null is
        // stored, and keys keep insertion order: "b" then "a", not sorted.
        val map = MultiTypeHandler(3).construct() as OrderedTreeMap
        map["b"] = 1
        map["a"] = null
        assertEquals(listOf("b", "a"), map.keys.toList())
        assertTrue(map.containsKey("a"))
    }

    @Test
    fun elapsedTimeFollowsTheSystemClock() {
        val clock: Clock = MultiTypeHandler(0)
        val before = clock.elapsedTime()
        // Robolectric's clock moves only when advanced, so three seconds must show up as exactly
        // 3000 more.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        assertEquals(before + 3000, clock.elapsedTime())
        assertEquals(SystemClock.elapsedRealtime(), clock.elapsedTime())
    }

    @Test
    fun toStringGivesMetadataForKind19() {
        assertEquals("Metadata{mIsReversedHorizontal=false, mIsReversedVertical=false, mLocation=null}", MultiTypeHandler(19).toString())
        assertTrue(MultiTypeHandler(1).toString().startsWith("app.core.MultiTypeHandler@"))
    }

    @Test
    fun writeBufferConsumesTheBuffer() {
        val buffer = ByteBuffer.wrap(byteArrayOf(1, 2, 3))
        val handler: BinaryHandler = MultiTypeHandler(0)
        handler.writeBuffer(buffer, null)
        assertFalse(buffer.hasRemaining())
        // A null buffer must be accepted without throwing.
        handler.writeBuffer(null, null)
    }

    @Test
    fun captureTypeFirstMatchWins() {
        // Each use case maps to one capture type; a name outside the four known ones gives
        // UNDEFINED.
        val types = listOf(Preview(), ImageCapture(), UseCase("VideoCapture"), StreamSharing(), UseCase("Other")).map { MultiTypeHandler.captureType(it) }
        assertEquals(listOf(CaptureType.PREVIEW, CaptureType.IMAGE_CAPTURE, CaptureType.VIDEO_CAPTURE, CaptureType.STREAM_SHARING, CaptureType.UNDEFINED), types)
    }

    @Test
    fun bindingHandlerIsInert() {
        // Built from a PluginBinding, the handler takes kind 23, reports itself not enabled and
        // offers no callback handler.
        val handler = MultiTypeHandler(object : PluginBinding {})
        assertEquals(23, handler.kind)
        assertFalse(handler.isEnabled(0))
        assertNull((handler as CallbackHandlerSource).getCallbackHandler(0))
    }
}
