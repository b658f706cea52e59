package app.dispatch

import android.view.Surface

/** Takes the Surface that task 0 hands on. */
interface SurfaceConsumer {
    fun provideSurface(surface: Surface)
}
