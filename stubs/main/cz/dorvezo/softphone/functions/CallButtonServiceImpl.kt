package cz.dorvezo.softphone.functions

/*
 * Stands in for the native engine's function buttons: the engine configures the custom call-screen
 * buttons from provisioning. Here they come from the setting "callScreenButtons", a list of
 * "Slot=functionId:Title[:icon]" entries separated by commas (e.g. "Custom2=record:Record,Custom1=hold:Hold"),
 * icon being the name of a theme image. An entry of a slot the screen does not have is skipped.
 */

import cz.dorvezo.ali.belts.BeltJNI
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.data.AssetRequest
import cz.dorvezo.softphone.functions.data.AccountDetailsSlot
import cz.dorvezo.softphone.functions.data.CallScreenSlot
import cz.dorvezo.softphone.functions.data.HomeBarSlot
import cz.dorvezo.softphone.functions.data.NativeAccountDetailsModel
import cz.dorvezo.softphone.functions.data.NativeCallScreenModel
import cz.dorvezo.softphone.functions.data.NativeFunctionsButton
import cz.dorvezo.softphone.functions.data.NativeFunctionsScope
import cz.dorvezo.softphone.functions.data.NativeHomeBarModel
import cz.dorvezo.startup.ApplicationServices

class CallButtonServiceImpl : ApplicationServices.ServiceImpl(), CallButtonService {
    override fun getButtonsForCallScreen(scope: NativeFunctionsScope.NativeCallScreenScope): NativeCallScreenModel =
        NativeCallScreenModel(buttonsFrom(CALL_SCREEN_SETTING) { CallScreenSlot.valueOf(it) })

    // home screen: the home bar's and account details' buttons, from the settings
    // "homeBarButtons" and "accountDetailsButtons" in the same form
    override fun getButtonsForHomeBar(scope: NativeFunctionsScope.NativeScopeType) =
        NativeHomeBarModel(
            buttonsFrom(HOME_BAR_SETTING) { HomeBarSlot.valueOf(it) })

    override fun getButtonsForAccountDetails(scope: NativeFunctionsScope.NativeScopeType) =
        NativeAccountDetailsModel(
            buttonsFrom(ACCOUNT_DETAILS_SETTING) { AccountDetailsSlot.valueOf(it) })

    private fun <K> buttonsFrom(setting: String, slotOf: (String) -> K): Map<K, BeltJNI<NativeFunctionsButton>> =
        Instance.Settings.getValue(setting)?.toString().orEmpty().split(',')
            .map { it.trim() }
            .filter { it.contains('=') }
            .mapNotNull { entry ->
                val (slot, button) = entry.split('=', limit = 2)
                val parts = button.split(':', limit = 3)
                val (functionId, title) = if (parts.size > 1) parts else listOf(button, button)
                val icon = parts.getOrNull(2)?.let {
                    AssetRequest(AssetRequest.ThemedAssetRequest(it.trim(), AssetRequest.Common(AssetRequest.Fit.Contain)))
                }
                runCatching { slotOf(slot.trim()) }.getOrNull()?.to(BeltJNI(NativeFunctionsButton(functionId.trim(), title.trim(), true, icon)))
            }.toMap()

    companion object {
        const val HOME_BAR_SETTING = "homeBarButtons"
        const val ACCOUNT_DETAILS_SETTING = "accountDetailsButtons"
        const val CALL_SCREEN_SETTING = "callScreenButtons"
    }
}
