/*
 * Service contract through which each screen asks for its custom-button model: the call screen by
 * call-screen scope, and the home bar and account details by scope type. Each model maps slots to
 * native buttons.
 */
package cz.dorvezo.softphone.functions

import cz.dorvezo.softphone.functions.data.NativeAccountDetailsModel
import cz.dorvezo.softphone.functions.data.NativeCallScreenModel
import cz.dorvezo.softphone.functions.data.NativeFunctionsScope
import cz.dorvezo.softphone.functions.data.NativeHomeBarModel
import cz.dorvezo.startup.ApplicationServices

/**
 * The custom buttons the engine configures for each screen.
 */
interface CallButtonService : ApplicationServices.Service {
    fun getButtonsForCallScreen(scope: NativeFunctionsScope.NativeCallScreenScope): NativeCallScreenModel

    // home screen
    fun getButtonsForHomeBar(scope: NativeFunctionsScope.NativeScopeType): NativeHomeBarModel
    fun getButtonsForAccountDetails(scope: NativeFunctionsScope.NativeScopeType): NativeAccountDetailsModel
}
