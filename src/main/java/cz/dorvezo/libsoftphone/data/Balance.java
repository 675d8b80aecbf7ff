package cz.dorvezo.libsoftphone.data;

/**
 * Account balance as the provider reports it.
 */
public final class Balance {
	private Balance() {
	}

	/** One balance report of an account. */
	public static class Record {
	}
}
