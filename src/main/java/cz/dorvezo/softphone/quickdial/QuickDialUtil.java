/*
 * Keeps the legacy quick dial migration flag in GuiSoftphonePreferences: migrate clears it, and
 * reset returns it to its default.
 */
package cz.dorvezo.softphone.quickdial;

import cz.dorvezo.preferences.GuiSoftphonePreferences;

/**
 * Quick dial upkeep.
 */
public final class QuickDialUtil {
	private QuickDialUtil() {
	}

	/** Moves legacy quick dial entries into the storage once; this app has no legacy entries. */
	public static void migrate() {
		GuiSoftphonePreferences prefs = GuiSoftphonePreferences.instance();
		// Only the flag changes, so once it is cleared, later calls do nothing.
		if (prefs.migrateLegacyQuickdial.get()) {
			prefs.migrateLegacyQuickdial.set(false);
		}
	}

	/** Back to the state of a new install: legacy entries are looked for again. */
	public static void reset() {
		GuiSoftphonePreferences.instance().migrateLegacyQuickdial.reset();
	}
}
