/*
 * Acts as a telecom call-redirection service that decides whether an outgoing call placed through
 * the system is handed to the app's own phone account. The on/off setting is copied by
 * updatePreferences into a separate private SharedPreferences file.
 * isCatchNativeOutgoingCallEnabled reads that file without checking the startup state. onPlaceCall
 * checks, in order: a call posted by the app itself, the setting being disabled, telephony or the
 * redirection role missing, and system-managed integration being enabled. Any of these places the
 * call unchanged. Otherwise it requests app startup, looks up the app's phone account handle and
 * redirects the call to it, falling back to an unmodified call when no usable handle is found.
 */
package cz.dorvezo.softphone.call;

import android.app.role.RoleManager;
import android.content.ComponentName;
import android.net.Uri;
import android.telecom.CallRedirectionService;
import android.telecom.PhoneAccountHandle;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.call.GSMCallsService;
import cz.dorvezo.libsoftphone.support.SDKServices;
import cz.dorvezo.libsoftphone.support.features.SystemFeatures;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.preferences.GuiSoftphonePreferences;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.startup.StartupLifecycle;

import java.util.Optional;

public class CallRedirectionServiceImp extends CallRedirectionService {
	public static final String CATCH_NEW_NATIVE_OUTGOING_CALL = "catchNewNativeOutgoingCall";
	public static final String NEW_OUTGOING_CALL_RECEIVER_PREFERENCES = "NEW_OUTGOING_CALL_RECEIVER_PREFERENCES";
	private static final Log LOG = new Log(CallRedirectionServiceImp.class);

	private static boolean isAvailable() {
		// Without a telephony manager the role is not queried at all and redirection counts as
		// unavailable.
		if(SystemFeatures.getTelephonyManager(AndroidUtil.getContext()) == null) {
			return false;
		}
		return AndroidUtil.getContext().getSystemService(RoleManager.class).isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION);
	}

	public static void updatePreferences() {
		// Before startup is ready the mirrored value is left untouched, so the service keeps using
		// whatever was last written.
		if(!Embryo.getStartupHandler().getLifecycle().getCurrentState().isReady()) {
			return;
		}

		if(!isAvailable()) {
			// The reset happens before the copy below, so the mirrored file receives the reset
			// value and redirection is switched off.
			GuiSoftphonePreferences.instance().resetOutgoingCallHandling();
		}


		Embryo.getApplicationCtx()
			.getSharedPreferences(NEW_OUTGOING_CALL_RECEIVER_PREFERENCES, MODE_PRIVATE)
			.edit()
			.putString(CATCH_NEW_NATIVE_OUTGOING_CALL, GuiSoftphonePreferences.instance().catchNewNativeOutgoingCall.get())
			.apply();

	}

	@Override
	public void onPlaceCall(Uri uri, PhoneAccountHandle accountHandle, boolean allowInteractiveResponse) {
		LOG.info("Detected placing call; uri: %s, accountHandle: %s", uri.toString(), accountHandle.toString());

		// When startup is not ready this check is false, so a call is not recognised as app-posted
		// before the SDK services exist.
		if(checkInIgnoreCall(uri)){
			LOG.info("Ignoring call redirection as is posted by app; uri: %s, accountHandle: %s", uri.toString(), accountHandle.toString());
			placeCallUnmodified();
			return;
		}

		if (!isCatchNativeOutgoingCallEnabled()) {
			LOG.info("Ignoring call redirection as is disabled; uri: %s, accountHandle: %s", uri.toString(), accountHandle.toString());
			placeCallUnmodified();
			return;
		}

		if (!isAvailable()) {
			LOG.info("Ignoring call redirection as redirection role is not granted to app; uri: %s, accountHandle: %s", uri.toString(), accountHandle.toString());
			placeCallUnmodified();
			return;
		}

		if (AndroidUtil.isSystemManagedCallIntegrationEnabled()) {
			LOG.info("Ignoring call redirection as system managed call integration enabled; uri: %s, accountHandle: %s", uri.toString(), accountHandle.toString());
			placeCallUnmodified();
			return;
		}

		// Startup is requested before the account lookup that follows.
		startApp();

		Optional<PhoneAccountHandle> appAccountHandle = TelecomUtil.findApplicablePhoneAccountHandle(this).map(TelecomUtil.PhoneAccountHandleInfo::getPhoneAccountHandle);

		// An account that cannot be found and an account that cannot place calls are treated the
		// same way: the call goes out unchanged.
		if (appAccountHandle.isEmpty() || !TelecomUtil.canPlaceCallWithHandle(this, appAccountHandle.get())) {
			LOG.warning("Can't redirect call as app account handle is not registered or permitted; uri: %s, accountHandle: %s, app accountHandle: %s",
					uri.toString(),
					accountHandle.toString(),
					appAccountHandle.map(PhoneAccountHandle::toString).orElse("not found"));
			placeCallUnmodified();
			return;
		}

		// The false flag redirects without asking the user to confirm first.
		redirectCall(uri, appAccountHandle.get(), false);
	}

	@Override
	public void onRedirectionTimeout() {
		// Only logged; nothing is retried after the timeout.
		LOG.warning("Redirect call time out expired or call cancelled.");
	}

	private boolean checkInIgnoreCall(Uri uri) {
		if(!Embryo.getStartupHandler().getLifecycle().getCurrentState().isReady()){
			return false;
		}
		GSMCallsService gsmCallsService = SDKServices.get(GSMCallsService.class);
		return gsmCallsService.checkInIgnoreRedirection(this, uri);
	}

	private boolean isCatchNativeOutgoingCallEnabled() {
		String preference = AndroidUtil.getContext()
			.getSharedPreferences(NEW_OUTGOING_CALL_RECEIVER_PREFERENCES, MODE_PRIVATE)
			.getString(CATCH_NEW_NATIVE_OUTGOING_CALL, null);
		// A value that was never written reads as null and means disabled. Any casing of "enabled"
		// turns the feature on.
		return  preference != null && preference.equalsIgnoreCase("enabled");
	}

	private void startApp() {
		// Asks for the Ready lifecycle state, naming this service's component as the requester.
		Embryo.getStartupHandler().requireLifecycleUpgrade(StartupLifecycle.State.Ready, new ComponentName(this, getClass()));
	}

}
