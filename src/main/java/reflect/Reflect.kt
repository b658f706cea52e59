package reflect

interface InstanceFactory {
    fun construct(): Any
}

/** An insertion-ordered map; it takes null values only when `allowNullValues` is set. */
class OrderedTreeMap(@JvmField val allowNullValues: Boolean) : LinkedHashMap<Any?, Any?>() {
    override fun put(key: Any?, value: Any?): Any? {
        if (value == null && !allowNullValues) throw NullPointerException("value == null")
        return super.put(key, value)
    }
}
