/*
 * Reads single settings of the engine's accounts by name and turns them into GUI values, each with
 * its own default when the account or setting is missing. All methods except getAccountName go
 * through getValue.
 */
package cz.dorvezo.util;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;

/**
 * Account settings as the GUI reads them.
 */
public final class AccountUtil {
	/** Message preview modes: nothing, only that messages came, or sender and text. */
	public static final String MESSAGE_PREVIEW_NONE = "none";
	public static final String MESSAGE_PREVIEW_SENDER = "sender";
	public static final String MESSAGE_PREVIEW_FULL = "full";

	private AccountUtil() {
	}

	/** The account shows the Diversion header of its outgoing calls ("showDiversionHeader" = 1). */
	public static boolean isAccountLevelDiversionHeaderEnabled(String accountId) {
		// Only the exact text "1" counts; a missing account or setting, "true" or "yes" all give
		// false.
		return "1".equals(getValue(accountId, "showDiversionHeader"));
	}

	/** The account's "messagePreview" setting, "full" when unset. Never null. */
	public static String getMessagePreviewMode(String accountId) {
		String mode = getValue(accountId, "messagePreview");
		// Empty text counts as unset, so "" also gives "full"; any other text, known mode or not,
		// is returned as it stands.
		return mode != null && !mode.isEmpty() ? mode : MESSAGE_PREVIEW_FULL;
	}

	/**
	 * The account (the default one when {@code accountId} is null) tells of calls answered
	 * elsewhere, unless its "notifyCallAnsweredElsewhere" is 0.
	 */
	public static boolean isNotifyCallAnsweredElsewhereEnabled(String accountId) {
		String id = accountId != null ? accountId : Instance.Registration.getDefaultAccountId();
		// On by default: only the exact text "0" turns it off, so a missing account, setting or
		// default id keeps it on.
		return !"0".equals(getValue(id, "notifyCallAnsweredElsewhere"));
	}

	private static String getValue(String accountId, String name) {
		// A null id gives null here, without a call to getAccount.
		AccountXml account = accountId == null ? null : Instance.Registration.getAccount(accountId);
		return account == null ? null : account.getString(name);
	}

	/** The account's user name, when the account exists and has one. */
	public static java.util.Optional<String> getAccountName(String accountId) {
		AccountXml account = Instance.Registration.getAccount(accountId);
		// An empty user name counts as none.
		return java.util.Optional.ofNullable(account == null ? null : account.getString("username"))
				.filter(name -> !name.isEmpty());
	}
}
