/*
 * Wraps a Surface so that release frees it; SurfaceOutput has no members.
 */
package surface

import android.view.Surface

class SurfaceEntry(@JvmField val surface: Surface) {
    fun release() {
        surface.release()
    }
}

class SurfaceOutput
