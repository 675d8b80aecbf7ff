/*
 * Contract for turning a smart-link string into a SmartLink.Action and dispatching it.
 * processSmartLink hands a parsed action to the callbacks registered through onNavigateAction or
 * onFunctionAction, each of which stays registered until its Disposable is disposed. encode and
 * decode convert actions to and from a string.
 */
package cz.dorvezo.libsoftphone.internal.service

import cz.dorvezo.commons.Disposable
import cz.dorvezo.libsoftphone.data.SmartLink
import cz.dorvezo.libsoftphone.support.SDKServices

/**
 * Smart links handled by the SDK: a processed link fires the navigate or function callbacks.
 */
interface SmartLinkService : SDKServices.Service {
    fun processSmartLink(link: String): Boolean
    fun parseSmartLinkAction(link: String): SmartLink.Action?
    fun onNavigateAction(callback: (SmartLink.NavigateAction) -> Unit): Disposable
    fun onFunctionAction(callback: (SmartLink.FunctionAction) -> Unit): Disposable
    fun encodeSmartLinkAction(action: SmartLink.Action): String
    fun decodeSmartLinkAction(encodedAction: String): SmartLink.Action?
}
