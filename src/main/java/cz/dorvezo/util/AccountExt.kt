/*
 * Builds AccountInfo pairs of an account id and its AccountXml from the engine's registration,
 * leaving out every id the engine has no account for.
 */
package cz.dorvezo.util

import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.account.AccountXml
import java.util.Optional

/**
 * Lookups of the engine's accounts.
 */
object AccountExt {
    /**
     * Keeps the id beside the XML, since the XML is looked up by id.
     */
    data class AccountInfo(val id: String, val accountXml: AccountXml)

    /** The default account, if there is one. */
    @JvmStatic
    fun findDefaultAccount(): Optional<AccountInfo> {
        /**
         * Empty both when no default id is set and when that id has no account.
         */
        val id = Instance.Registration.getDefaultAccountId() ?: return Optional.empty()
        return Optional.ofNullable(Instance.Registration.getAccount(id)?.let { AccountInfo(id, it) })
    }

    /** Which accounts [filterAccounts] gives. */
    enum class AccountFilter { All }

    @JvmStatic
    fun findAccount(accountId: String): Optional<AccountInfo> =
        Optional.ofNullable(Instance.Registration.getAccount(accountId)?.let { AccountInfo(accountId, it) })

    @JvmStatic
    fun filterAccounts(filter: AccountFilter): List<AccountInfo> = when (filter) {
        // Ids whose lookup gives null are left out, so the list can be shorter than getAccounts().
        AccountFilter.All -> Instance.Registration.getAccounts().mapNotNull { id ->
            Instance.Registration.getAccount(id)?.let { AccountInfo(id, it) }
        }
    }
}
