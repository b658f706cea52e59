/*
 * Declares a supplier of one value and a handler that receives such a supplier.
 */
package providers

interface Provider {
    fun get(): Any?
}

interface ProviderHandler {
    fun handle(provider: Provider)
}
