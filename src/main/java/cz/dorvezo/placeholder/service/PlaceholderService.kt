package cz.dorvezo.placeholder.service

import androidx.annotation.Keep
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import cz.dorvezo.libsoftphone.account.AccountXml
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel
import kotlinx.coroutines.flow.Flow

/**
 * Placeholder replacement service.
 * Placeholders are a mechanism to allow for dynamic content in otherwise static assets such as
 * strings.
 */
@Keep
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Runtime)
interface PlaceholderService : ApplicationServices.Service {
    /**
     * Replaces the placeholders in the request's placeholder string.
     * @param request The replacement request.
     */
    @Keep
    fun replace(request: ReplacementRequest): String

    /**
     * Observes the replacement of the placeholders in the request's placeholder string.
     * @param request The replacement request.
     */
    @Keep
    fun observeReplace(request: ReplacementRequest): Flow<String>

    /**
     * This is a default method, so implementations get it for free. Through asLiveData, the flow
     * is collected only while the LiveData has active observers.
     */
    @Keep
    fun observeReplaceLiveData(request: ReplacementRequest): LiveData<String> =
        observeReplace(request).asLiveData()


    @Keep
    data class ReplacementRequest(
        /**
         * A string or its substring to be replaced.
         */
        val placeholder: String,
        /**
         * The [account] denotes the context in which the replacement should be evaluated.
         *
         * If null the default account will be used to provide necessary context.
         */
        val account: AccountXml? = null,
        /**
         * An optional map to be used to further customize the replacement.
         */
        val parameters: Map<String, String>? = null
    ) {
        class Builder(private val placeholder: String) {
            private var account: AccountXml? = null
            /**
             * Insertion order is preserved, and adding a key a second time overwrites its earlier
             * value.
             */
            private val parameters = LinkedHashMap<String, String>()

            fun setAccount(account: AccountXml?): Builder {
                this.account = account
                return this
            }

            fun addParameter(key: String, value: String): Builder {
                parameters[key] = value
                return this
            }

            /**
             * The request keeps this builder's own map, so parameters added after build also show
             * up in requests already built. With no parameters the map is empty, never null.
             */
            fun build(): ReplacementRequest = ReplacementRequest(
                placeholder = placeholder,
                account = account,
                parameters = parameters,
            )
        }
    }
}
