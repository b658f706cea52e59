/*
 * Joins the string form of every part, with no separator, into a new StringBuilder; a null part
 * becomes "null".
 */
package text

object TextUtil {
    @JvmStatic
    fun builderOf(vararg parts: Any?): StringBuilder = parts.joinTo(StringBuilder(), "")
}
