package cz.dorvezo.softphone.functions

/*
 * Stands in for the native engine's function buttons: the engine configures the custom call-screen
 * buttons from provisioning. Here they come from the setting "callScreenButtons", a list of
 * "Slot=functionId:Title[:icon]" entries separated by commas (e.g. "Custom2=record:Record,Custom1=hold:Hold"),
 * icon being the name of a theme image.
 */

import cz.dorvezo.ali.belts.BeltJNI
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.data.AssetRequest
import cz.dorvezo.softphone.functions.data.CallScreenSlot
import cz.dorvezo.softphone.functions.data.NativeCallScreenModel
import cz.dorvezo.softphone.functions.data.NativeFunctionsButton
import cz.dorvezo.softphone.functions.data.NativeFunctionsScope
import cz.dorvezo.startup.ApplicationServices

class CallButtonServiceImpl : ApplicationServices.ServiceImpl(), CallButtonService {
    override fun getButtonsForCallScreen(scope: NativeFunctionsScope.NativeCallScreenScope): NativeCallScreenModel {
        val config = Instance.Settings.getValue(SETTING)?.toString().orEmpty()
        val buttons = config.split(',')
            .map { it.trim() }
            .filter { it.contains('=') }
            .associate { entry ->
                val (slot, button) = entry.split('=', limit = 2)
                val parts = button.split(':', limit = 3)
                val (functionId, title) = if (parts.size > 1) parts else listOf(button, button)
                val icon = parts.getOrNull(2)?.let {
                    AssetRequest(AssetRequest.ThemedAssetRequest(it.trim(), AssetRequest.Common(AssetRequest.Fit.Contain)))
                }
                CallScreenSlot.valueOf(slot.trim()) to BeltJNI(NativeFunctionsButton(functionId.trim(), title.trim(), true, icon))
            }
        return NativeCallScreenModel(buttons)
    }

    companion object {
        const val SETTING = "callScreenButtons"
    }
}
