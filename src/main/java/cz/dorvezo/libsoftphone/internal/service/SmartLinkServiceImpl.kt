/*
 * Connects smart-link handling to NativeSmartLinkService: it processes and parses links, converts
 * actions to and from JSON, and passes native navigate and function actions on to user callbacks.
 * Each action kind has its own CallbackBinding. The init block routes the native handler into that
 * binding's invokeCallbacks, and the binding turns the native callback on only while at least one
 * user callback is registered. onServiceStopped disables both native callbacks and clears their
 * handlers.
 */
package cz.dorvezo.libsoftphone.internal.service

import cz.dorvezo.ali.sm.ServiceImpl
import cz.dorvezo.ali.sm.ServiceResolver
import cz.dorvezo.commons.Disposable
import cz.dorvezo.libsoftphone.data.SmartLink
import cz.dorvezo.libsoftphone.support.SDKServices
import kotlinx.serialization.json.Json

internal class SmartLinkServiceImpl : ServiceImpl<SDKServices.Service>(), SmartLinkService {

    /**
     * The binding passes true when the first user callback registers and false once the last one
     * is disposed.
     */
    private val navigateActionCallbacks = CallbackBinding<SmartLink.NavigateAction> {
        NativeSmartLinkService.enableNavigateActionCallback(it)
    }
    private val functionActionCallbacks = CallbackBinding<SmartLink.FunctionAction> {
        NativeSmartLinkService.enableFunctionActionCallback(it)
    }

    init {
        NativeSmartLinkService.setNavigateActionCallback(navigateActionCallbacks::invokeCallbacks)
        NativeSmartLinkService.setFunctionActionCallback(functionActionCallbacks::invokeCallbacks)
    }

    override fun processSmartLink(link: String): Boolean {
        return NativeSmartLinkService.processSmartLink(link)
    }

    override fun parseSmartLinkAction(link: String): SmartLink.Action? {
        return NativeSmartLinkService.parseSmartLinkAction(link)
    }

    override fun onNavigateAction(callback: (SmartLink.NavigateAction) -> Unit): Disposable {
        return navigateActionCallbacks.registerCallback(callback)
    }

    override fun onFunctionAction(callback: (SmartLink.FunctionAction) -> Unit): Disposable {
        return functionActionCallbacks.registerCallback(callback)
    }

    override fun encodeSmartLinkAction(action: SmartLink.Action): String {
        return Json.encodeToString(SmartLink.Action.serializer(), action)
    }

    override fun decodeSmartLinkAction(encodedAction: String): SmartLink.Action? {
        return try {
            // Malformed or mismatched JSON makes the catch below return null instead of throwing.
            Json.decodeFromString(SmartLink.Action.serializer(), encodedAction)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The bindings are not reset here, so their registered callbacks and anyRegistered flags
     * remain as they were.
     */
    override fun onServiceStopped() {
        NativeSmartLinkService.enableNavigateActionCallback(false)
        NativeSmartLinkService.enableFunctionActionCallback(false)
        NativeSmartLinkService.setNavigateActionCallback(null)
        NativeSmartLinkService.setFunctionActionCallback(null)
    }

    override fun acquireDependencies(resolver: ServiceResolver<SDKServices.Service>) = Unit
}
