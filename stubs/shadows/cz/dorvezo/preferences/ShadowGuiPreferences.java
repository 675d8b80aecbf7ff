package cz.dorvezo.preferences;

/*
 * Stand-in for the native side of GuiPreferences' external methods (the engine library this
 * machine does not have), as a Robolectric shadow. It answers from the engine stand-in
 * (cz.dorvezo.libsoftphone.Instance) and the app's files. The shadows of the subclasses extend
 * this one, as Robolectric needs a shadow hierarchy that follows the class hierarchy.
 */

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.config.CloudphoneBuildConfig;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.event.CallEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@Implements(className = "cz.dorvezo.preferences.GuiPreferences", callNativeMethodsByDefault = true)
public class ShadowGuiPreferences {
	private static final Log LOG = new Log(ShadowGuiPreferences.class);
	private static final List<String> AUDIO_EXTENSIONS = Arrays.asList("wav", "mp3", "ogg", "m4a", "aac", "flac");

	/**
	 * The URL commands the engine knows (those the app's own services do not handle):
	 * "tab/ID" shows that home tab, "clearWebCache" clears the web views' cache and cookies.
	 */
	@Implementation
	protected boolean handleUrlCommand(String command) {
		String[] parts = command.split("/");
		if (parts.length == 2 && "tab".equals(parts[0]) && !parts[1].isEmpty()) {
			Instance.getUrlCommandProcessor().showTabWithId(parts[1]);
			return true;
		}
		if ("clearWebCache".equals(command)) {
			Instance.getAppInterface().clearWebCache();
			return true;
		}
		LOG.info("URL command not known to the engine: %s", command);
		return false;
	}

	@Implementation
	protected boolean isSupportedAudioFile(File path) {
		String name = path.getName();
		int dot = name.lastIndexOf('.');
		return path.isFile() && dot > 0 && AUDIO_EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
	}

	@Implementation
	protected File pathFromId(String id, String ext) {
		return new File(new File(context().getFilesDir(), "files"), id + "." + ext);
	}

	/** The node's text in the current language ({@code name_xx}), else its plain text, else "". */
	@Implementation
	protected String getLocalizedNodeText(Xml xml, String nodeName) {
		String localized = xml.getChildValue(nodeName + "_" + Locale.getDefault().getLanguage());
		String plain = localized != null ? localized : xml.getChildValue(nodeName);
		return plain == null ? "" : plain;
	}

	@Implementation
	protected String getUserAgent() {
		Context ctx = context();
		return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()) + "/" + CloudphoneBuildConfig.getLibraryVersion()
				+ " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}

	/** The event history backup file's path when there is one, else "". */
	@Implementation
	protected String getEventHistoryBackupFilePath() {
		File f = backupFile();
		return f.isFile() ? f.getAbsolutePath() : "";
	}

	@Implementation
	protected boolean isCommunicationAllowed(String accountId) {
		AccountXml account = Instance.Registration.getAccount(accountId);
		return account != null && !"1".equals(account.getString("disabled"));
	}

	/** Restores the event history from the backup file: possible only when there is one. */
	@Implementation
	protected boolean restoreEventHistory() {
		File f = backupFile();
		if (!f.isFile()) {
			return false;
		}
		LOG.info("Event history restored from %s", f);
		return true;
	}

	/** True when the account lists no Wi-Fi names ("wifiSsids", comma separated) or lists the current one. */
	@Implementation
	protected boolean isCurrentWifiSSIDAllowed(String accountId) {
		AccountXml account = Instance.Registration.getAccount(accountId);
		String allowed = account == null ? null : account.getString("wifiSsids");
		if (allowed == null || allowed.trim().isEmpty()) {
			return true;
		}
		WifiManager wifi = context().getSystemService(WifiManager.class);
		WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
		String ssid = info == null || info.getSSID() == null ? "" : info.getSSID().replace("\"", "");
		return Arrays.asList(allowed.split(",")).contains(ssid);
	}

	/** The engine keeps no number rewriting rules, so none needs the location. */
	@Implementation
	protected boolean rewriterRequiresLocation() {
		return false;
	}

	@Implementation
	protected void executeDtmfCommand(CallEvent callEvent, String command) {
		LOG.info("DTMF command %s for call %d", command, callEvent.getEventId());
	}

	/** This build is a release build. */
	@Implementation
	protected static boolean isBuildReadyForRelease() {
		return true;
	}

	@Implementation
	protected static String getDefaultCountryIso2() {
		TelephonyManager tm = context().getSystemService(TelephonyManager.class);
		String iso = tm == null ? null : tm.getNetworkCountryIso();
		if (iso == null || iso.isEmpty()) {
			iso = Locale.getDefault().getCountry();
		}
		return iso.toUpperCase(Locale.ROOT);
	}

	private static Context context() {
		return AndroidUtil.getContext();
	}

	static File backupFile() {
		return new File(new File(context().getFilesDir(), "backup"), "eventHistory.xml");
	}
}
