/*
 * Reads an account's message tone and resets the app-wide ring and notification tones. Both go
 * through one shared instance.
 */
package cz.dorvezo.ringtone;

import cz.dorvezo.data.RingtoneItem;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;

/**
 * The tones the user picked for calls and messages.
 */
public class RingtoneHandler {
	private static final RingtoneHandler INSTANCE = new RingtoneHandler();

	public static RingtoneHandler getInstance() {
		return INSTANCE;
	}

	/** The account's message tone (its "textTone" setting), or null when it has none. */
	public RingtoneItem getCurrentTextTone(String accountId) {
		// A null account id and an unknown account both give no account, and so no tone.
		AccountXml account = accountId != null ? Instance.Registration.getAccount(accountId) : null;
		String tone = account != null ? account.getString("textTone") : null;
		// A missing or empty textTone gives null rather than a RingtoneItem.
		return tone == null || tone.isEmpty() ? null : new RingtoneItem(tone);
	}

	/** Back to the app's default ring and notification tones. */
	public void reset() {
		cz.dorvezo.preferences.GuiPreferences prefs = cz.dorvezo.preferences.GuiPreferences.instance();
		prefs.getRingTone().reset();
		prefs.getNotificationTone().reset();
	}
}
