package messaging

import engine.ReplyCallback
import java.nio.ByteBuffer

interface Call

interface CallResult

interface CallHandler {
    fun onMethodCall(p0: Call?, p1: CallResult?)
}

interface BinaryHandler {
    fun writeBuffer(buffer: ByteBuffer?, p1: ReplyCallback?)
}

object BufferCodec {
    /** Marks the buffer's remaining bytes read; a null buffer is ignored. */
    @JvmStatic
    fun consume(buffer: ByteBuffer?) {
        buffer?.position(buffer.limit())
    }
}
