package cz.dorvezo.preferences;

/*
 * Stand-in for the native side of CloudphonePreferences' external methods (the engine library
 * this machine does not have), as a Robolectric shadow over the engine stand-in's provisioning
 * (Instance.Provisioning) and store.
 */

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.Instance;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(className = "cz.dorvezo.preferences.CloudphonePreferences", callNativeMethodsByDefault = true)
public class ShadowCloudphonePreferences extends ShadowGuiSoftphonePreferences {

	/** The theme link the provisioning named ("themeUrl"), or null. */
	@Implementation
	protected String getThemeProvisioningUrl() {
		Object url = Instance.Settings.getValue("themeUrl");
		return url == null || url.toString().isEmpty() ? null : url.toString();
	}

	@Implementation
	protected void processInitialProvisioning() {
		Instance.Provisioning.processPending();
	}

	/** The theme was made for the provisioned cloud: its "themeCloudId" is none or the provCode. */
	@Implementation
	protected boolean themeAndProvCloudIdsMatch() {
		Object themeId = Instance.Settings.getValue("themeCloudId");
		Object provCode = Instance.Settings.getValue("provCode");
		return themeId == null || themeId.toString().isEmpty() || themeId.toString().equals(String.valueOf(provCode));
	}

	@Implementation
	protected static void setExternalProvisioning(Xml provisioning) {
		Instance.Provisioning.setExternal(provisioning);
	}

	@Implementation
	protected static void setGlobalExternalProvisioning(Xml provisioning) {
		Instance.Provisioning.setGlobalExternal(provisioning);
	}

	@Implementation
	protected static void createInitialContext() {
		Instance.Provisioning.setInitialContext(true);
	}

	/** The store lives in memory, so it is there at once. */
	@Implementation
	protected static boolean createPreferences() {
		return true;
	}

	@Implementation
	protected static File getDownloadedThemeZip() {
		return new File(AndroidUtil.getContext().getCacheDir(), "theme.zip");
	}

	@Implementation
	protected static void teardownInitialContext() {
		Instance.Provisioning.setInitialContext(false);
	}
}
