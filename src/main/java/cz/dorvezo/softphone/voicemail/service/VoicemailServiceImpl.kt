/*
 * Keeps a map from account id to that account's voicemail record and publishes it as LiveData.
 * After runtime services start, two triggers rebuild the map: any value from the voicemail badge
 * count and any account-settings change. Both hooks, and the LiveData itself, are handed to
 * disposeWhenStopped, so they end when the service stops. Callers read a snapshot with
 * getVoicemails or observe changes with observeVoicemails.
 */
package cz.dorvezo.softphone.voicemail.service

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import cz.dorvezo.ali.sm.ServiceResolver
import cz.dorvezo.commons.Disposable
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.badge.BadgeChannel
import cz.dorvezo.libsoftphone.badge.BadgeService
import cz.dorvezo.libsoftphone.data.Voicemail
import cz.dorvezo.libsoftphone.internal.util.DisposableLiveData
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.libsoftphone.support.SDKServices
import cz.dorvezo.provisioning.SDKListenersService
import cz.dorvezo.softphone.voicemail.VoicemailService
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.util.AccountExt

class VoicemailServiceImpl: ApplicationServices.ServiceImpl(), VoicemailService {

    /**
     * Starts as an empty map, and updateVoicemailInfo only ever assigns non-null maps, so the
     * requireNotNull in getVoicemails holds even before the first refresh.
     */
    private val mVoicemails = DisposableLiveData<Map<String, VoicemailService.VoicemailRecord>>(
        emptyMap()
    )

    override fun onServiceStarted() {
        disposeWhenStopped(mVoicemails)
    }

    override fun onRuntimeServicesStarted(resolver: ServiceResolver<ApplicationServices.Service>) {
        // The badge count value itself is ignored; any emission just triggers a full rebuild from
        // registration data.
        val badgeCountObserver = Observer<Int> { updateVoicemailInfo() }

        val badgeService = SDKServices.get(BadgeService::class.java)
        val voicemailBadgeCount = badgeService.getBadgeCountLiveData(BadgeChannel.VoiceMail().address)
        voicemailBadgeCount.observeForever(badgeCountObserver)
        // observeForever has no lifecycle owner, so the observer is removed explicitly when the
        // service stops.
        disposeWhenStopped(Disposable.fromRunnable { voicemailBadgeCount.removeObserver(badgeCountObserver) })

        // Refresh whenever any account settings change
        disposeWhenStopped(
            resolver.getService(SDKListenersService::class.java).register(Listeners.OnAccountSettingsChanged { updateVoicemailInfo() })
        )
    }

    override fun getVoicemails(): Map<String, VoicemailService.VoicemailRecord> {
        return requireNotNull(mVoicemails.value)
    }

    override fun observeVoicemails(): LiveData<Map<String, VoicemailService.VoicemailRecord>> {
        return mVoicemails
    }

    private fun updateVoicemailInfo() {
        // Accounts without a voicemail record are dropped, so accounts a and b where only b has a
        // record give {b: record}; sorting by id first fixes the map's iteration order.
        val data = AccountExt.filterAccounts(AccountExt.AccountFilter.All)
            .toList()
            .sortedBy { it.id }
            .associate { info ->
                info.id to (Instance.Registration.getVoicemail(info.id)?.toInfo())
            }
            .filterValues { it != null }
            .mapValues { it.value!! }

        // Assigning only on a real change keeps repeated triggers with identical data from
        // notifying observers again.
        if (data != mVoicemails.value) {
            mVoicemails.value = data
        }
    }

    /**
     * Copies the SDK record's four fields into the service's own record type.
     */
    private fun Voicemail.Record.toInfo() = VoicemailService.VoicemailRecord(
        account = account,
        messagesWaiting = messagesWaiting,
        newMessages = newMessages,
        oldMessages = oldMessages
    )
}
