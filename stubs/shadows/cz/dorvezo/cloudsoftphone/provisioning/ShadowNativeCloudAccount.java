package cz.dorvezo.cloudsoftphone.provisioning;

import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Map;

/**
 * Stand-in for the engine's formatting of a cloud account (native): "user@cloud" for display, the
 * login form's fields, and the sign-in link {@code scheme:user:password@cloud?extra=value} (parts
 * percent-encoded, the credentials left out when unknown).
 */
@Implements(className = "cz.dorvezo.cloudsoftphone.provisioning.NativeCloudAccount", callNativeMethodsByDefault = true)
public class ShadowNativeCloudAccount {
	@RealObject
	private NativeCloudAccount mAccount;

	@Implementation
	protected String format() {
		String user = mAccount.getUsernameNative();
		return user == null || user.isEmpty() ? mAccount.getCloudIdNative() : user + "@" + mAccount.getCloudIdNative();
	}

	@Implementation
	protected String formatToUsernameField() {
		String user = mAccount.getUsernameNative();
		return user == null ? "" : user;
	}

	@Implementation
	protected String formatToPasswordField() {
		String password = mAccount.getPasswordNative();
		return password == null ? "" : password;
	}

	@Implementation
	protected String toUrlNative() {
		StringBuilder url = new StringBuilder(mAccount.getSchemeNative()).append(':');
		String user = mAccount.getUsernameNative();
		if (user != null) {
			url.append(Uri.encode(user));
			String password = mAccount.getPasswordNative();
			if (password != null) {
				url.append(':').append(Uri.encode(password));
			}
			url.append('@');
		}
		url.append(Uri.encode(mAccount.getCloudIdNative()));
		char separator = '?';
		for (Map.Entry<String, String> e : mAccount.getExtrasNative().entrySet()) {
			url.append(separator).append(Uri.encode(e.getKey())).append('=').append(Uri.encode(e.getValue()));
			separator = '&';
		}
		return url.toString();
	}
}
