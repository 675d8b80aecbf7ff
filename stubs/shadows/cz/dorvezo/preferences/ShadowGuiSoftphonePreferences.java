package cz.dorvezo.preferences;

/*
 * Stand-in for the native side of GuiSoftphonePreferences' external methods (the engine library
 * this machine does not have), as a Robolectric shadow over the engine stand-in's store.
 */

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

@Implements(className = "cz.dorvezo.preferences.GuiSoftphonePreferences", callNativeMethodsByDefault = true)
public class ShadowGuiSoftphonePreferences extends ShadowGuiPreferences {
	private static final Log LOG = new Log(ShadowGuiSoftphonePreferences.class);

	/** A URL the engine processes itself: none (no server behind this engine). */
	@Implementation
	protected boolean processUrl(String url, boolean secure) {
		LOG.info("URL not processed by the engine: %s", url);
		return false;
	}

	/** Native outgoing calls are no longer caught: the setting goes back to its default. */
	@Implementation
	protected void resetOutgoingCallHandling() {
		if (Instance.Settings.hasValue("catchNewNativeOutgoingCall")) {
			Instance.Settings.removeValue("catchNewNativeOutgoingCall");
			Instance.Settings.onChanged("catchNewNativeOutgoingCall");
		}
	}

	@Implementation
	protected String generateFileId() {
		return UUID.randomUUID().toString();
	}

	/** There is no SSO server behind this engine: the request is logged and nothing arrives. */
	@Implementation
	protected void requestSsoToken() {
		LOG.info("SSO token requested");
	}

	@Implementation
	protected boolean isSsoTokenExpired() {
		Object token = Instance.Settings.getValue("lastKnownSsoToken");
		return token == null || token.toString().isEmpty();
	}
}
