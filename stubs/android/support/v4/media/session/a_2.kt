// Stand-in for an outside class that cannot be had: nothing of b() can be inferred, so it does nothing.
package android.support.v4.media.session

object a_2 {
    @JvmStatic
    fun b() {
    }
}
