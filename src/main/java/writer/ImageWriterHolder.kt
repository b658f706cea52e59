/*
 * Pairs an optional ImageWriter with an active flag that starts true.
 */
package writer

import android.media.ImageWriter
import java.util.concurrent.atomic.AtomicBoolean

class ImageWriterHolder(@JvmField val imageWriter: ImageWriter?) {
    @JvmField
    val active = AtomicBoolean(true)
}
