package cz.dorvezo.softphone.app.usecase

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import cz.dorvezo.android.commonsKt.awaitSend
import cz.dorvezo.commons.Disposable
import cz.dorvezo.gui.R
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.data.Balance
import cz.dorvezo.libsoftphone.data.RegistrationState
import cz.dorvezo.libsoftphone.data.Voicemail
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.placeholder.service.PlaceholderService
import cz.dorvezo.preferences.GuiSoftphonePreferences
import cz.dorvezo.provisioning.PreferenceKeyService
import cz.dorvezo.provisioning.ProvisioningService
import cz.dorvezo.provisioning.SDKListenersService
import cz.dorvezo.util.AccountExt
import cz.dorvezo.util.AccountUtil
import kotlin.jvm.optionals.getOrDefault
import kotlin.jvm.optionals.getOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest

/**
 * Provides the reactive account display state for the home screen account button.
 *
 * This class hides all the plumbing behind a single source of truth:
 * - which account is currently selected
 * - which text should be shown in the button
 * - the registration, balance and voicemail state of that account
 */
class HomeScreenAccountDisplayUseCase(
    private val context: Context,
    lifecycleOwner: LifecycleOwner,
    sdkListenersService: SDKListenersService,
    preferenceKeyService: PreferenceKeyService,

    private val placeholderService: PlaceholderService,
    private val provisioningService: ProvisioningService,
    private val guiSoftphonePreferences: GuiSoftphonePreferences,
) {
    /**
     * The currently selected account id, or null when none is selected.
     *
     * Emits immediately, then updates on settings changes.
     */
    private val selectedAccount: Flow<String?> = callbackFlow {
        // The selected account is sent once before the settings listener is registered, so
        // collectors get a value without waiting for a settings change.
        awaitSend {
            // This lambda reads the default account again on every call, so the listener sends the
            // current selection rather than one captured at registration.
            val currentAccount = { AccountExt.findDefaultAccount().getOrNull()?.id }
            send(currentAccount())

            // This fires on any settings change, even when the selected account stays the same;
            // distinctUntilChanged below drops those repeats.
            val listener = sdkListenersService.register(Listeners.OnSettingsChanged {
                sendAsyncLatest(currentAccount())
            })
            // The listener is disposed when this flow closes, so the registration does not outlive
            // its collectors.
            onClose { listener.dispose() }
        }
    }.distinctUntilChanged()

    /**
     * transformLatest cancels the previous account's label flow when the selection changes, so a
     * label for an old account cannot arrive after one for a newer account.
     */
    private val selectedAccountLabel: Flow<String> =
        selectedAccount.transformLatest { accountId ->
            emitAll(observeAccountBubbleLabel(accountId))
        }

    /**
     * The current registration state of the selected account.
     *
     * Emits immediately, then updates on registration state changes.
     */
    private val registrationState: Flow<RegistrationState> =
        selectedAccount.transformLatest { accountId ->
            fun currentState() = accountId
                ?.let { Instance.Registration.getRegistrationState(it) }
                ?: RegistrationState.None

            // There is one callback flow per selected account; transformLatest cancels it when the
            // account changes, which closes it and disposes its listener.
            emitAll(callbackFlow {
                awaitSend {
                    send(currentState())

                    // The callback arguments are ignored; the state is always read again for this
                    // flow's own account.
                    val listener = sdkListenersService.register(Listeners.OnRegistrationStateChanged { _, _ ->
                        sendAsyncLatest(currentState())
                    })

                    onClose { listener.dispose() }
                }
            })
        }

    /**
     * The current balance record for the selected account.
     *
     * Respects the `showBalance` preference.
     */
    private val balanceState: Flow<Balance.Record?> = selectedAccount.transformLatest { accountId ->
        val showBalance = guiSoftphonePreferences.showBalance

        // The preference is read on each call, so turning showBalance off yields null without
        // resubscribing. The result is also null when no account is selected.
        fun currentBalance(): Balance.Record? =
            if (!showBalance.get() || accountId == null) null else Instance.Registration.getBalance(accountId)

        emitAll(callbackFlow {
            awaitSend {
                send(currentBalance())

                // Both balance events and changes to the showBalance key re-evaluate the balance.
                val listeners = listOf(
                    sdkListenersService.register(Listeners.OnBalance { _, _ -> sendAsyncLatest(currentBalance()) }),
                    preferenceKeyService.onKeyChanged(showBalance) {
                        sendAsyncLatest(currentBalance())
                    }
                )
                // Both registrations are disposed together when the flow closes.
                onClose { listeners.forEach(Disposable::dispose) }
            }
        })
    }

    /**
     * The current voicemail record for the selected account.
     */
    private val voicemailState: Flow<Voicemail.Record?> =
        selectedAccount.transformLatest { accountId ->
            fun currentVoicemail(): Voicemail.Record? = accountId?.let { Instance.Registration.getVoicemail(it) }
            // With no account selected, the voicemail is null and the instance is never queried.
            emitAll(callbackFlow {
                awaitSend {
                    send(currentVoicemail())

                    val listener = sdkListenersService.register(Listeners.OnVoicemail { _, _ ->
                        sendAsyncLatest(currentVoicemail())
                    })
                    onClose { listener.dispose() }
                }
            })
        }

    /**
     * combine emits only after all five flows have emitted once; until then readers see the
     * defaults of AccountDisplayData. WhileSubscribed(5_000) keeps the upstream listeners alive
     * for 5 seconds after the last subscriber leaves, and sharing ends with the owner's lifecycle
     * scope.
     */
    private val accountDisplayDataState: StateFlow<AccountDisplayData> =
        combine(
            selectedAccount,
            selectedAccountLabel,
            registrationState,
            balanceState,
            voicemailState
        ) { selectedAccountId,
            accountBubbleLabel,
            state,
            balance,
            voicemail ->
            AccountDisplayData(selectedAccountId, accountBubbleLabel, state, balance, voicemail)
        }.stateIn(
            scope = lifecycleOwner.lifecycleScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = AccountDisplayData(),
        )

    /**
     * Snapshot of the latest selected account data.
     *
     * Use [accountDisplayDataFlow] for streams or collectors.
     */
    val accountDisplayData: AccountDisplayData
        get() = accountDisplayDataState.value

    /**
     * Flow view of the same data for collectors that need updates.
     */
    val accountDisplayDataFlow: Flow<AccountDisplayData>
        get() = accountDisplayDataState

    /**
     * LiveData view of the same data.
     */
    val accountDisplayLiveData: LiveData<AccountDisplayData>
        get() = accountDisplayDataState.asLiveData()

    /**
     * Label for the account bubble of [accountId], shaped by the `accountBubbleText` preference.
     */
    private fun observeAccountBubbleLabel(accountId: String?): Flow<String> {
        // An empty id is treated the same as no account.
        if (accountId.isNullOrEmpty()) {
            return flowOf(context.getString(R.string.registration_state_no_account))
        }

        // The preference is read only when the selected account changes, so a new
        // accountBubbleText value takes effect on the next account change. An unknown value throws
        // and fails the combined flow.
        return when (guiSoftphonePreferences.accountBubbleText.get()) {
            "TranslationKey" -> {
                // The account must exist here; an empty Optional makes get() throw.
                val accountInfo = AccountExt.findAccount(accountId).get()
                // Only this branch follows later changes; the CloudID and Username branches emit a
                // single snapshot.
                placeholderService.observeReplace(accountInfo.asReplacementRequest())
            }
            "CloudID" -> flowOf(provisioningService.currentCloudId.orEmpty())
            "Username" -> flowOf(AccountUtil.getAccountName(accountId).getOrDefault(""))
            else -> error("Unknown home screen account display type!")
        }
    }

    /**
     * Placeholder replacement request for the account bubble text of this account.
     */
    private fun AccountExt.AccountInfo.asReplacementRequest(): PlaceholderService.ReplacementRequest =
        PlaceholderService.ReplacementRequest(
            context.getString(cz.dorvezo.gui.softphone.R.string.account_bubble_text), accountXml
        )

    /**
     * Aggregate UI state used by the home screen account button.
     */
    data class AccountDisplayData(
        /** The currently displayed account id, or null if none. */
        val accountId: String? = null,
        /** Display text already shaped according to the home-screen preference. */
        val displayLabel: String = "",
        /** Current registration state for the selected account. */
        val registrationState: RegistrationState = RegistrationState.None,
        /** Balance record, null if unavailable or hidden. */
        val balance: Balance.Record? = null,
        /** Voicemail record, null if no voicemail is associated with the account. */
        val voicemail: Voicemail.Record? = null,
    ) {
        /** Whether an account is selected. */
        val isAccountSelected: Boolean
            get() = accountId != null

        /** Whether balance text is present in the aggregate. */
        val isBalanceAvailable: Boolean
            get() = balance != null && balance.balanceString.isNotEmpty()

        /** Whether the current registration state is Registered. */
        val isRegistered: Boolean
            get() = registrationState == RegistrationState.Registered

        /** Human-readable balance text (may be empty). */
        val balanceString: String
            get() = balance?.balanceString ?: ""
    }
}
