/*
 * Namespace for Record; the private constructor keeps Balance itself from being created.
 */
package cz.dorvezo.libsoftphone.data;

/**
 * Account balance as the provider reports it.
 */
public final class Balance {
	private Balance() {
	}

	/** One balance report of an account. */
	public static class Record {
		/**
		 * Kept as the provider's text and never parsed, so amount and currency are not read here.
		 */
		private final String mBalanceString;

		public Record(String balanceString) {
			mBalanceString = balanceString;
		}

		/** The balance as the provider formats it (e.g. "12.50 EUR"). */
		public String getBalanceString() {
			return mBalanceString;
		}
	}
}
