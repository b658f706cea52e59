/*
 * An exception that carries a string error code as well as its message.
 */
package errors

class ErrorCodeException(@JvmField val code: String, message: String) : Exception(message)
