/*
 * Declares one call that returns an elapsed time as a long.
 */
package time

interface Clock {
    fun elapsedTime(): Long
}
