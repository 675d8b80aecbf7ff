/*
 * Static helpers for the app's Telecom phone account. getAllOurPhoneAccounts gathers the app's
 * handles from self-managed accounts, call-capable accounts and handles rebuilt from the app's own
 * connection services. The find methods look only at the first of these handles and sort it into
 * self-managed or system-managed. registerCallingAccount builds its handle the same way the
 * rebuild step does, so a newly registered, still disabled account is found again. Missing
 * permissions surface as SecurityException and become empty or false results.
 */
package cz.dorvezo.libsoftphone.telecom;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The app's side of the system telecom: its phone accounts and the device's calls.
 */
public final class TelecomUtil {
	private TelecomUtil() {
	}

	/** The device runs connection services, so calls can be integrated with the system. */
	public static boolean canSupportCallIntegration(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CONNECTION_SERVICE);
	}

	/** A call (of any app) is going on; false when the system does not tell. */
	public static boolean hasActiveCall(Context context) {
		TelecomManager tm = context.getSystemService(TelecomManager.class);
		try {
			// With no TelecomManager the answer is false without asking; isInCall throws
			// SecurityException when its permission is missing, which also gives false.
			return tm != null && tm.isInCall();
		} catch (SecurityException e) {
			return false;
		}
	}

	/** The app's phone account registered as a system-managed (call-capable) one. */
	public static Optional<PhoneAccountHandle> findSystemManagedPhoneAccountHandle(Context context) {
		// Empty when the app's first account is self-managed, even if a system-managed one follows
		// it in the list.
		return findApplicablePhoneAccountHandle(context)
				.filter(PhoneAccountHandleInfo::isSystemManaged)
				.map(PhoneAccountHandleInfo::getPhoneAccountHandle);
	}

	/** The app's registered phone account, self-managed or system-managed. */
	public static Optional<PhoneAccountHandleInfo> findApplicablePhoneAccountHandle(Context context) {
		TelecomManager tm = context.getSystemService(TelecomManager.class);
		// Only the first handle counts, and self-managed accounts are gathered first, so one of
		// them wins over a call-provider account. With no TelecomManager the list is empty, so the
		// lambda never runs with tm null.
		return getAllOurPhoneAccounts(context).stream().findFirst().map(handle -> {
			PhoneAccount account = tm.getPhoneAccount(handle);
			// An account unregistered in the meantime reads as null and so counts as
			// system-managed: a handle with no account gives systemManaged true.
			boolean selfManaged = account != null && account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED);
			return new PhoneAccountHandleInfo(handle, !selfManaged);
		});
	}

	/** The handle is registered and enabled (Telecom enables a self-managed account itself). */
	public static boolean canPlaceCallWithHandle(Context context, PhoneAccountHandle handle) {
		TelecomManager tm = context.getSystemService(TelecomManager.class);
		PhoneAccount account = tm == null ? null : tm.getPhoneAccount(handle);
		// A self-managed account passes even with isEnabled false; a call-provider account passes
		// only once the user has enabled it.
		return account != null && (account.isEnabled() || account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED));
	}

	/**
	 * A handle, paired with whether findApplicablePhoneAccountHandle judged it system-managed,
	 * that is, not self-managed.
	 */
	public static final class PhoneAccountHandleInfo {
		private final PhoneAccountHandle mPhoneAccountHandle;
		private final boolean mSystemManaged;

		public PhoneAccountHandleInfo(PhoneAccountHandle handle, boolean systemManaged) {
			mPhoneAccountHandle = handle;
			mSystemManaged = systemManaged;
		}

		public PhoneAccountHandle getPhoneAccountHandle() {
			return mPhoneAccountHandle;
		}

		public boolean isSystemManaged() {
			return mSystemManaged;
		}
	}

	/** The id of the app's phone account (one at a time). */
	private static final String ACCOUNT_ID = "softphone";

	/** The app's registered phone account when it is self-managed. */
	public static Optional<PhoneAccountHandle> findSelfManagedPhoneAccountHandle(Context context) {
		// The complement of findSystemManagedPhoneAccountHandle over the same first handle, so at
		// most one of the two is non-empty at a time.
		return findApplicablePhoneAccountHandle(context)
				.filter(info -> !info.isSystemManaged())
				.map(PhoneAccountHandleInfo::getPhoneAccountHandle);
	}

	/** Every phone account of this app the system holds, enabled or not. */
	public static List<PhoneAccountHandle> getAllOurPhoneAccounts(Context context) {
		TelecomManager tm = context.getSystemService(TelecomManager.class);
		List<PhoneAccountHandle> ours = new ArrayList<>();
		if (tm == null) {
			return ours;
		}
		List<PhoneAccountHandle> handles = new ArrayList<>();
		try {
			handles.addAll(tm.getSelfManagedPhoneAccounts());
		} catch (SecurityException ignored) {
			// no MANAGE_OWN_CALLS
		}
		try {
			// A SecurityException here also skips the connection-service lookup, since both share
			// this try.
			handles.addAll(tm.getCallCapablePhoneAccounts());
			// A call provider's account stays disabled until the user enables it, and only enabled
			// ones are call-capable: the handles of the app's own connection services are looked up.
			for (ResolveInfo service : context.getPackageManager().queryIntentServices(
					new Intent(ConnectionService.SERVICE_INTERFACE).setPackage(context.getPackageName()), 0)) {
				// Rebuilt exactly as registerCallingAccount builds it, from the component and
				// ACCOUNT_ID, and kept only if Telecom holds an account for it.
				PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName(context, service.serviceInfo.name), ACCOUNT_ID);
				if (tm.getPhoneAccount(handle) != null) {
					handles.add(handle);
				}
			}
		} catch (SecurityException ignored) {
			// no READ_PHONE_STATE
		}
		for (PhoneAccountHandle handle : handles) {
			// Keeps each handle whose component belongs to this package, once: a handle that is
			// both call-capable and found by the lookup appears a single time.
			if (handle.getComponentName() != null && context.getPackageName().equals(handle.getComponentName().getPackageName())
					&& !ours.contains(handle)) {
				ours.add(handle);
			}
		}
		return ours;
	}

	public static void unregisterAllCallingAccounts(Context context) {
		TelecomManager tm = context.getSystemService(TelecomManager.class);
		if (tm == null) {
			return;
		}
		for (PhoneAccountHandle handle : getAllOurPhoneAccounts(context)) {
			// Works on the full list, so disabled call-provider accounts found by the lookup are
			// unregistered too.
			tm.unregisterPhoneAccount(handle);
		}
	}

	/**
	 * Registers the app's phone account for {@code connectionService}: self-managed (the app shows
	 * its own call UI) or a call provider the system call UI shows. Empty when Telecom refuses it.
	 */
	public static Optional<PhoneAccountHandle> registerCallingAccount(Context context, ComponentName connectionService, boolean selfManaged) {
		TelecomManager tm = context.getSystemService(TelecomManager.class);
		if (tm == null) {
			return Optional.empty();
		}
		// Every connection service gets the same id, so only the component tells two of the app's
		// handles apart.
		PhoneAccountHandle handle = new PhoneAccountHandle(connectionService, ACCOUNT_ID);
		// The account is labelled with the app's label and accepts sip and tel addresses; its
		// capability is exactly one of self-managed or call provider.
		PhoneAccount account = PhoneAccount.builder(handle, context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setCapabilities(selfManaged ? PhoneAccount.CAPABILITY_SELF_MANAGED : PhoneAccount.CAPABILITY_CALL_PROVIDER)
				.addSupportedUriScheme(PhoneAccount.SCHEME_SIP)
				.addSupportedUriScheme(PhoneAccount.SCHEME_TEL)
				.build();
		try {
			tm.registerPhoneAccount(account);
		} catch (SecurityException | IllegalArgumentException e) {
			// Either refusal gives empty. On success the handle is returned without checking that
			// the account is enabled; canPlaceCallWithHandle makes that check.
			return Optional.empty();
		}
		return Optional.of(handle);
	}

	/** Whether the device can place calls over the mobile network (GSM). */
	public static boolean deviceHasGSMCallsCapability(Context context) {
		// Tests only the telephony feature flag; no TelephonyManager is fetched.
		return context.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY);
	}
}
