/*
 * Immutable holder of one chosen tone's resource string, kept exactly as given.
 */
package cz.dorvezo.data;

/**
 * A tone the user picked: "default", "silent" or the tone's URI.
 */
public class RingtoneItem {
	private final String mResource;

	public RingtoneItem(String resource) {
		mResource = resource;
	}

	public String getResource() {
		return mResource;
	}
}
