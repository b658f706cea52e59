package inject

import providers.Provider
import providers.ProviderHandler

/** `delegate` stays NOT_PROVIDED until a provider is given; `handler` then receives it. */
class OptionalProvider(@JvmField var handler: ProviderHandler?) {
    @JvmField
    var delegate: Provider = NOT_PROVIDED

    companion object {
        @JvmField
        val NOT_PROVIDED: Provider = object : Provider {
            override fun get(): Any? = null
        }
    }
}
