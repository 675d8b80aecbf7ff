/*
 * Exposes each account's voicemail box state, both as a snapshot and as LiveData that observers
 * follow.
 */
package cz.dorvezo.softphone.voicemail

import androidx.lifecycle.LiveData
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel

/**
 * The voicemail boxes of the accounts: account id -> its box, for accounts that have one.
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Runtime)
interface VoicemailService : ApplicationServices.Service {
    fun getVoicemails(): Map<String, VoicemailRecord>

    fun observeVoicemails(): LiveData<Map<String, VoicemailRecord>>

    data class VoicemailRecord(
        val account: String,
        val messagesWaiting: Boolean,
        val newMessages: Int,
        val oldMessages: Int,
    ) {
        // Example: messagesWaiting false with 0 new and 3 old gives false, so old messages alone
        // never count as pending. messagesWaiting true counts even with 0 new.
        val hasPendingMessages: Boolean
            get() = messagesWaiting || newMessages > 0

        /** The box's user (the account's user name). */
        val userName: String
            get() = account

        // Returns the same value as newMessages; oldMessagesCount likewise returns oldMessages.
        val newMessagesCount: Int
            get() = newMessages

        val oldMessagesCount: Int
            get() = oldMessages
    }
}
