/*
 * Declares the calls a component must implement: start, accept a value, close, finish, an enabled
 * check and an indexed item setter.
 */
package base

interface Component {
    fun start()
    fun accept(value: String?)
    fun close()
    fun finish()
    fun isEnabled(how: Int): Boolean
    fun setItem(index: Int, obj: Any?)
}
