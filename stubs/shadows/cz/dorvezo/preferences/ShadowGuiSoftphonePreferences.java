/*
 * The provisioning fetch is a real, blocking HTTP request sent with the parent shadow's user
 * agent. The settings used here live in Instance.Settings, and the SSO token counts as valid only
 * while lastKnownSsoToken there is not empty.
 */
package cz.dorvezo.preferences;

/*
 * Stand-in for the native side of GuiSoftphonePreferences' external methods (the engine library
 * this machine does not have), as a Robolectric shadow over the engine stand-in's store.
 */

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.provisioning.ProvisioningService;
import cz.dorvezo.startup.Embryo;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.UUID;

@Implements(className = "cz.dorvezo.preferences.GuiSoftphonePreferences", callNativeMethodsByDefault = true)
public class ShadowGuiSoftphonePreferences extends ShadowGuiPreferences {
	private static final Log LOG = new Log(ShadowGuiSoftphonePreferences.class);

	/**
	 * A provisioning link: the document at the URL is fetched and applied as provisioning. False,
	 * with nothing changed, when it cannot be fetched or is no {@code <provisioning>} document.
	 */
	@Implementation
	protected boolean processUrl(String url, boolean secure) {
		Xml provisioning;
		try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).header("User-Agent", getUserAgent()).build()).execute()) {
			provisioning = response.isSuccessful() ? Xml.parse(response.body().string()) : null;
		} catch (IOException | IllegalArgumentException e) {
			provisioning = null;
		}
		if (provisioning == null || !"provisioning".equals(provisioning.getName())) {
			LOG.warning("Provisioning from %s failed", url);
			return false;
		}
		Embryo.getService(ProvisioningService.class).onProvisioned(provisioning, null);
		return true;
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
