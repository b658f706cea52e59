/*
 * Throws IllegalStateException with the given message whenever the condition is false.
 */
package checks

object StateChecks {
    @JvmStatic
    fun checkState(message: String, condition: Boolean) {
        if (!condition) throw IllegalStateException(message)
    }
}
