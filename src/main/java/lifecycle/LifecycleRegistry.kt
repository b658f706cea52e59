/*
 * A single shared instance holds a set of items, and remove deletes one of them.
 */
package lifecycle

class LifecycleRegistry {
    @JvmField
    val items = HashSet<Any?>()

    fun remove(item: Any?) {
        items.remove(item)
    }

    companion object {
        @JvmField
        val instance = LifecycleRegistry()
    }
}
