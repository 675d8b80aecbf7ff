/*
 * Turns an account's registration state into the label and the status icon that the screens show.
 * Both switches handle the same three states, and any other state gets the "none" text or icon.
 */
package cz.dorvezo.softphone.util;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.startup.Embryo;

/**
 * Texts and icons of the softphone screens.
 */
public final class Utils {
	private Utils() {
	}

	/** The state as the user reads it ("Registered", ...). */
	public static String getRegistrationStateLabel(AccountXml account, RegistrationState state) {
		int res;
		// A null state throws NullPointerException at the switch. Any state other than the three
		// listed gets the "none" label.
		switch (state) {
			case Registering:
				res = R.string.registration_state_registering;
				break;
			case Registered:
				res = R.string.registration_state_registered;
				break;
			case Error:
				res = R.string.registration_state_error;
				break;
			default:
				res = R.string.registration_state_none;
				break;
		}
		// The string is read through Embryo's application context, so Embryo.start must have run.
		return Embryo.getApplicationCtx().getString(res);
	}

	public static int getRegistrationStateIcon(RegistrationState state) {
		switch (state) {
			case Registering:
				return R.drawable.account_status_registering;
			case Registered:
				return R.drawable.account_status_registered;
			case Error:
				return R.drawable.account_status_error;
			default:
				return R.drawable.account_status_none;
		}
	}
}
