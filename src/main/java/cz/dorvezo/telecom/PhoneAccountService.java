/*
 * Declares the service that keeps the app's telecom phone account in one of three modes, started
 * at the Init runtime level of the application services. Mode changes and preparing the switch to
 * system call integration report failure with PhoneAccountException.
 */
package cz.dorvezo.telecom;

import cz.dorvezo.startup.ApplicationServices;
import cz.dorvezo.startup.ServiceRuntimeLevel;

/**
 * The app's phone account with the system telecom: registered, self-managed or system-managed as
 * the call integration mode asks.
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Init)
public interface PhoneAccountService extends ApplicationServices.Service {
	/** Brings the registered phone account in line with the current call integration mode. */
	void trySync();

	void changePhoneAccountMode(PhoneAccountMode desiredMode) throws PhoneAccountException;

	void prepareForSystemCallIntegrationSwitch() throws PhoneAccountException;

	boolean shouldUseSystemCallUI();

	enum PhoneAccountMode {
		None,
		SelfManaged,
		SystemManaged
	}

	/**
	 * Carries a message and, when another exception caused the failure, that cause.
	 */
	class PhoneAccountException extends Exception {
		public PhoneAccountException(String message) {
			super(message);
		}

		public PhoneAccountException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
