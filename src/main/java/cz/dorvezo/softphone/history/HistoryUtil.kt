/*
 * Helpers for the history screen. One calls a party back through the deep-link dispatcher, exactly
 * as a dialled number is handled; the other reads the configured history sources. A blank or unset
 * callLogSources preference falls back to the three local filters.
 */
package cz.dorvezo.softphone.history

import android.net.Uri
import cz.dorvezo.deeplink.DeeplinkDispatcherService
import cz.dorvezo.deeplink.entity.TelecomNumber
import cz.dorvezo.libsoftphone.data.DialActionSet
import cz.dorvezo.libsoftphone.event.StreamParty
import cz.dorvezo.preferences.GuiSoftphonePreferences
import cz.dorvezo.startup.Embryo

object HistoryUtil {
    /** The filters offered when `callLogSources` names none. */
    private const val DEFAULT_SOURCES = "local:ALL,local:MISSED,local:RECORDED"

    /**
     * Calls the party back with the set's dial action, as a dialled number is: the engine places
     * the call and the call screen opens.
     */
    @JvmStatic
    fun performCallAction(streamParty: StreamParty, account: String?, das: DialActionSet) {
        // A transport URI that does not parse ends the call-back silently.
        val number = TelecomNumber.parse(Uri.parse(streamParty.currentTransportUri)) ?: return
        Embryo.getService(DeeplinkDispatcherService::class.java)
            .onPhoneNumber(Embryo.getApplicationCtx(), number, das.primary)
    }

    /** Comma-separated `source:FILTER` entries: the filters the history offers. */
    @JvmStatic
    fun getHistorySources(): String? =
        GuiSoftphonePreferences.instance().callLogSources.get()?.takeIf { it.isNotBlank() } ?: DEFAULT_SOURCES
}
