/*
 * Stateless singleton that copies the configuration's LocaleList into a java.util List.
 */
package cz.dorvezo.libsoftphone.compat;

import android.content.res.Resources;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.List;

/**
 * Resources queries across API levels.
 */
public final class ResourcesCompat {
	private static final ResourcesCompat sInstance = new ResourcesCompat();

	private ResourcesCompat() {
	}

	public static ResourcesCompat getInstance() {
		return sInstance;
	}

	/** The user's locales, most preferred first. */
	public List<java.util.Locale> getCurrentLocales(Resources resources) {
		LocaleList locales = resources.getConfiguration().getLocales();
		List<java.util.Locale> list = new ArrayList<>(locales.size());
		// Copies by index, so the list keeps LocaleList's order with the most preferred locale at
		// index 0. An empty LocaleList gives an empty list.
		for (int i = 0; i < locales.size(); i++) {
			list.add(locales.get(i));
		}
		return list;
	}
}
