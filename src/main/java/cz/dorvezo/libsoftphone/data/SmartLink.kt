/*
 * Defines smart-link actions as a serializable sealed hierarchy. An Action is either a
 * NavigateAction with optional tab options or a FunctionAction with a name and string parameters.
 */
package cz.dorvezo.libsoftphone.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Smart links: app links that ask the app to navigate to a tab or to run a function. The actions
 * travel as JSON (see SmartLinkService.encodeSmartLinkAction).
 */
object SmartLink {

    @Serializable
    sealed class Action

    /**
     * Brings the tab [tabId] forward; [options] say what the tab should do there.
     */
    @Serializable
    @SerialName("navigate")
    data class NavigateAction(
        val tabId: String,
        val options: Options? = null,
    ) : Action() {

        /**
         * BrowserOptions ("browser") is the only subclass, and options stays null when a
         * navigation carries none.
         */
        @Serializable
        sealed class Options

        /**
         * For a web tab: [reset] goes back to the tab's base URL; otherwise [path] and [query]
         * are merged into it. [reload] reloads even when the URL stays the same.
         */
        @Serializable
        @SerialName("browser")
        data class BrowserOptions(
            val reset: Boolean = false,
            val reload: Boolean = false,
            val path: String? = null,
            val query: Map<String, String> = emptyMap(),
        ) : Options()
    }

    /**
     * Runs the app function [name] with [params].
     */
    @Serializable
    @SerialName("function")
    data class FunctionAction(
        val name: String,
        val params: Map<String, String> = emptyMap(),
    ) : Action()
}
