/*
 * Picks a telecom-backed service or a no-op one when it is created, then keeps the registered
 * calling account in line with the call integration preference. The preference is read as a
 * CallIntegrationMode and mapped to a PhoneAccountMode. The account currently in place is inferred
 * from which handle the telecom helpers find. A switch unregisters all calling accounts, checks
 * that none remain, registers the desired one and re-reads the mode to confirm it. Failures
 * surface as PhoneAccountException, which trySync catches and logs as a warning with the stack
 * trace.
 */
package cz.dorvezo.softphone.telecom;

import android.Manifest;
import android.content.ComponentName;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.support.features.SystemFeatures;
import cz.dorvezo.libsoftphone.telecom.TelecomLog;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.preferences.GuiPreferences;
import cz.dorvezo.preferences.GuiSoftphonePreferences;
import cz.dorvezo.startup.ApplicationServices;
import cz.dorvezo.telecom.PhoneAccountService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;

/**
 * Base of the PhoneAccountService implementation. Depending on whether the telecom manager
 * is available, either a full functional PhoneAccountService is created, or a dummy one if
 * such service is not available. This allows the developer to write code without the need
 * to branch based on the device capabilities.
 */
public abstract class PhoneAccountServiceImpl
		extends ApplicationServices.ServiceImpl
		implements PhoneAccountService {
	private static final Log LOG = TelecomLog.createLog(PhoneAccountServiceImpl.class);

	/**
	 * Only the presence of a telecom manager is tested; the manager itself is not kept. The
	 * Disabled argument to orElse is constructed even when the telecom branch wins.
	 */
	public static PhoneAccountServiceImpl create() {
		return Optional.ofNullable(SystemFeatures.getTelecomManager(AndroidUtil.getContext()))
				.<PhoneAccountServiceImpl>map(telecomManager -> new WithTelecom())
			.orElse(new Disabled());
	}

	public static class WithTelecom extends PhoneAccountServiceImpl {
		@Override
		public void trySync() {
			try {
				// Unreadable preferences (an empty Optional) become an exception here, so trySync
				// logs a warning and leaves the accounts as they are.
				PhoneAccountMode desiredMode = CallIntegrationMode.getCurrent()
					.orElseThrow(() -> new PhoneAccountException("Failed to get current call integration mode"))
					.toPhoneAccountMode();
				LOG.debug("Trying to change calling account to " + desiredMode);
				changePhoneAccountMode(desiredMode);
			} catch (PhoneAccountException e) {
				StringWriter stacktrace = new StringWriter();
				e.printStackTrace(new PrintWriter(stacktrace));
				LOG.warning("Error while attempting account change " + stacktrace);
			}
		}

		@Override
		public void changePhoneAccountMode(PhoneAccountMode desiredMode)
				throws PhoneAccountException {

			PhoneAccountMode currentMode = getCurrentPhoneAccountMode();
			// This early return comes before the permission check, so a None to None request
			// succeeds even without READ_PHONE_STATE.
			if (currentMode == desiredMode) {
				LOG.info("Ignoring request to change calling account. Already have identical in mode " + currentMode.name());
				return;
			}

			LOG.info("Switching calling account from " + currentMode.name() + " to " + desiredMode.name());

			// Ensure that we have permissions to call
			try {
				// Checked before anything is unregistered, so a missing permission leaves the
				// existing account in place.
				assertHasPermissions(desiredMode);
			} catch (PhoneAccountException e) {
				throw new PhoneAccountException("Precondition checks failed", e);
			}

			// Unregister previous accounts
			TelecomUtil.unregisterAllCallingAccounts(this);

			// Make sure all previous accounts are gone before registering the new one
			try {
				// Confirms by query that unregistration took effect; if any account lingers, no
				// new account is registered and the device is left with the remainder.
				assertNoAccountsActive();

				// Add the account that we want
				addCallingAccount(desiredMode);
			} catch (PhoneAccountException e) {
				throw new PhoneAccountException("Transition checks failed", e);
			}

			try {
				// Re-derives the mode from the registered handles, so a registration that returned
				// a handle but did not yield the expected kind of account still fails.
				assertValidAccountRegistered(desiredMode);
			} catch (PhoneAccountException e) {
				throw new PhoneAccountException("Postcondition checks failed", e);
			}

			LOG.info("Successfully switched calling account to " + desiredMode.name());
		}

		@Override
		public void prepareForSystemCallIntegrationSwitch() throws PhoneAccountException {
			// Unlike changePhoneAccountMode, there is no postcondition check after registering,
			// and the permission is required even when the current mode is None.
			if (getCurrentPhoneAccountMode() == PhoneAccountMode.SystemManaged) {
				// Nothing to do here
				return;
			}

			if (!hasCallStatePermission()) {
				throw new PhoneAccountException("Missing permission READ_PHONE_STATE");
			}

			// Unregister previous accounts
			TelecomUtil.unregisterAllCallingAccounts(this);

			// Make sure all previous accounts are gone before registering the new one
			try {
				assertNoAccountsActive();

				// Add the account that we want
				addCallingAccount(PhoneAccountMode.SystemManaged);
			} catch (PhoneAccountException e) {
				throw new PhoneAccountException("Transition checks failed", e);
			}
		}

		@Override
		public boolean shouldUseSystemCallUI() {
			// Missing preferences count as BestEffort, so the system UI is off until the mode is
			// explicitly Managed, and until the user has enabled the system-managed account.
			return CallIntegrationMode.getCurrent().orElse(CallIntegrationMode.BestEffort) == CallIntegrationMode.Managed
				&& hasCallStatePermission()
				&& TelecomUtil.findSystemManagedPhoneAccountHandle(this).filter(h -> TelecomUtil.canPlaceCallWithHandle(this, h)).isPresent();
		}

		private PhoneAccountMode getCurrentPhoneAccountMode() {
			// The system-managed lookup runs first, so if both kinds of handle exist, the result
			// is SystemManaged.
			if (TelecomUtil.findSystemManagedPhoneAccountHandle(this).isPresent()) {
				return PhoneAccountMode.SystemManaged;
			} else if (TelecomUtil.findSelfManagedPhoneAccountHandle(this).isPresent()) {
				return PhoneAccountMode.SelfManaged;
			}
			return PhoneAccountMode.None;
		}

		private void addCallingAccount(PhoneAccountMode mode) throws PhoneAccountException {
			// For None, leaving everything unregistered is the goal, so nothing is registered.
			if (mode == PhoneAccountMode.None) {
				return;
			}

			// The flag is true only for SelfManaged. An empty result from the registration helper
			// is turned into an exception.
			TelecomUtil.registerCallingAccount(
					this,
					new ComponentName(this, ConnectionService.class),
					mode == PhoneAccountMode.SelfManaged)
				.orElseThrow(() -> new PhoneAccountException("Failed to register account for mode " + mode.name()));
		}

		private boolean hasCallStatePermission() {
			return Permission.check(Manifest.permission.READ_PHONE_STATE);
		}

		private void assertHasPermissions(PhoneAccountMode mode) throws PhoneAccountException {
			if (mode == PhoneAccountMode.None) {
				return;
			}

			if (!hasCallStatePermission()) {
				throw new PhoneAccountException("Missing permission READ_PHONE_STATE");
			}
		}

		private void assertNoAccountsActive() throws PhoneAccountException {
			if (!TelecomUtil.getAllOurPhoneAccounts(this).isEmpty()) {
				throw new PhoneAccountException("Not all accounts removed");
			}
		}

		private void assertValidAccountRegistered(PhoneAccountMode mode) throws PhoneAccountException {
			if (mode == PhoneAccountMode.None) {
				// For None, this first requires an empty account list. The mode comparison below
				// then also expects None.
				assertNoAccountsActive();
			}

			PhoneAccountMode currentMode = getCurrentPhoneAccountMode();
			if (currentMode != mode) {
				throw new PhoneAccountException("Account for mode " + mode.name() + " not registered. Got " + currentMode);
			}
		}
	}

	/**
	 * Used when no telecom manager exists. Every operation is a no-op, and the system call UI is
	 * never chosen.
	 */
	private static class Disabled extends PhoneAccountServiceImpl {
		@Override
		public void trySync() { }

		@Override
		public void changePhoneAccountMode(PhoneAccountMode ignored) { }

		@Override
		public void prepareForSystemCallIntegrationSwitch() {

		}

		@Override
		public boolean shouldUseSystemCallUI() {
			return false;
		}
	}

	public enum CallIntegrationMode {
		Managed,
		BestEffort,
		Off;

		public static Optional<CallIntegrationMode> getCurrent() {
			// When no preferences instance exists yet, the result is an empty Optional, and
			// callers fall back or fail accordingly.
			return Optional.ofNullable((GuiSoftphonePreferences) GuiPreferences.peekInstance())
				.map(preferences -> {
					switch (preferences.callIntegrationMode.get()) {
						case "managed":
							return Managed;
						case "bestEffort":
							return BestEffort;
						// Any stored value other than the two recognised strings, including an
						// unexpected one, is treated as Off.
						default:
							return Off;
					}
				});
		}

		public PhoneAccountMode toPhoneAccountMode() {
			switch (this) {
				case Managed:
					return PhoneAccountMode.SystemManaged;
				case BestEffort:
					return PhoneAccountMode.SelfManaged;
				case Off:
					return PhoneAccountMode.None;
				// Reached only if a constant is added without a matching case.
				default:
					throw new IllegalArgumentException(name());
			}
		}
	}
}
