package cz.dorvezo.telecom;

import cz.dorvezo.startup.ApplicationServices;

/**
 * Keeps the app's Telecom phone account in line with the call integration setting.
 */
public interface PhoneAccountService extends ApplicationServices.Service {
	/** Registers the account kind that the {@code callIntegrationMode} setting asks for. */
	void trySync();

	void changePhoneAccountMode(PhoneAccountMode mode) throws PhoneAccountException;

	void prepareForSystemCallIntegrationSwitch() throws PhoneAccountException;

	boolean shouldUseSystemCallUI();

	enum PhoneAccountMode {
		None,
		SelfManaged,
		SystemManaged
	}

	class PhoneAccountException extends Exception {
		public PhoneAccountException(String message) {
			super(message);
		}

		public PhoneAccountException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
