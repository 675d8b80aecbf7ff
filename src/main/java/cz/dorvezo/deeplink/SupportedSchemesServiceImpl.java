/*
 * Fills one list of schemes from string-array resources when the service starts, one array per
 * link type, lowercasing each with the root locale. Lookups scan that list in order. When a scheme
 * appears under two types, tryResolveUri returns the earlier one, in the order call, message,
 * provisioning, provlink, command.
 */
package cz.dorvezo.deeplink;

import android.net.Uri;

import androidx.annotation.Nullable;

import cz.dorvezo.deeplink.entity.SupportedScheme;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.startup.ApplicationServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Reads the schemes from the string arrays {@code deeplink_schemes_*}; the manifest's intent
 * filters of {@link RouterActivity} list the same schemes.
 */
public class SupportedSchemesServiceImpl extends ApplicationServices.ServiceImpl implements SupportedSchemesService {
	private final List<SupportedScheme> mSchemes = new ArrayList<>();

	@Override
	public void onServiceStarted() {
		super.onServiceStarted();
		add(R.array.deeplink_schemes_call, SupportedScheme.Type.Call);
		add(R.array.deeplink_schemes_message, SupportedScheme.Type.Message);
		add(R.array.deeplink_schemes_provisioning, SupportedScheme.Type.Provisioning);
		add(R.array.deeplink_schemes_provlink, SupportedScheme.Type.ProvLink);
		add(R.array.deeplink_schemes_command, SupportedScheme.Type.Command);
	}

	private void add(int arrayId, SupportedScheme.Type type) {
		for (String scheme : getResources().getStringArray(arrayId)) {
			// The root locale keeps lowercasing independent of the device language, so "SIP"
			// becomes "sip" on every device.
			mSchemes.add(new SupportedScheme(scheme.toLowerCase(Locale.ROOT), type));
		}
	}

	@Nullable
	@Override
	public SupportedScheme tryResolveUri(Uri uri) {
		// A null uri, or a uri without a scheme such as a relative one, resolves to nothing.
		String scheme = uri == null ? null : uri.getScheme();
		if (scheme == null) {
			return null;
		}
		// Schemes are case-insensitive (RFC 3986, 3.1).
		String lower = scheme.toLowerCase(Locale.ROOT);
		for (SupportedScheme supported : mSchemes) {
			if (supported.getValue().equals(lower)) {
				return supported;
			}
		}
		return null;
	}

	@Override
	public List<SupportedScheme> getSupportedSchemes(SupportedScheme.Type type) {
		List<SupportedScheme> result = new ArrayList<>();
		for (SupportedScheme supported : mSchemes) {
			if (supported.getType() == type) {
				result.add(supported);
			}
		}
		// Each call returns a fresh, unmodifiable list; a type with no schemes gives an empty one,
		// which getAnySupportedScheme turns into null.
		return Collections.unmodifiableList(result);
	}

	@Nullable
	@Override
	public SupportedScheme getAnySupportedScheme(SupportedScheme.Type type) {
		List<SupportedScheme> schemes = getSupportedSchemes(type);
		return schemes.isEmpty() ? null : schemes.get(0);
	}
}
