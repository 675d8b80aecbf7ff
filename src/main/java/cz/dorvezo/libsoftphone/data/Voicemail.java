package cz.dorvezo.libsoftphone.data;

/**
 * Voicemail box state as the SDK reports it.
 */
public final class Voicemail {
	private Voicemail() {
	}

	/** The voicemail box of one account. */
	public static class Record {
	}
}
