package messaging

import engine.ReplyCallback
import java.nio.ByteBuffer

interface Call

interface CallResult

interface CallHandler {
    fun onMethodCall(call: Call?, result: CallResult?)
}

interface BinaryHandler {
    fun writeBuffer(buffer: ByteBuffer?, reply: ReplyCallback?)
}

object BufferCodec {
    /** Marks the buffer's remaining bytes read; a null buffer is ignored. */
    @JvmStatic
    fun consume(buffer: ByteBuffer?) {
        buffer?.position(buffer.limit())
    }
}
