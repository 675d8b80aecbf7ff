package cz.dorvezo.util

import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.account.AccountXml
import java.util.Optional

/**
 * Lookups of the engine's accounts.
 */
object AccountExt {
    data class AccountInfo(val id: String, val accountXml: AccountXml)

    /** The default account, if there is one. */
    @JvmStatic
    fun findDefaultAccount(): Optional<AccountInfo> {
        val id = Instance.Registration.getDefaultAccountId() ?: return Optional.empty()
        return Optional.ofNullable(Instance.Registration.getAccount(id)?.let { AccountInfo(id, it) })
    }
}
