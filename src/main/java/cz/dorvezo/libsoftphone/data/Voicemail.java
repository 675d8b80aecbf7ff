/*
 * Immutable holders of each account's voicemail state, filled once by the constructor and read
 * through getters.
 */
package cz.dorvezo.libsoftphone.data;

/**
 * Voicemail box state as the SDK reports it.
 */
public final class Voicemail {
	private Voicemail() {
	}

	/** The voicemail box of one account. */
	public static class Record {
		private final String mAccount;
		/**
		 * Stored apart from the counts, so nothing here ties it to newMessages being above zero.
		 */
		private final boolean mMessagesWaiting;
		/**
		 * Counts are kept as given, with no range checks.
		 */
		private final int mNewMessages;
		private final int mOldMessages;

		public Record(String account, boolean messagesWaiting, int newMessages, int oldMessages) {
			mAccount = account;
			mMessagesWaiting = messagesWaiting;
			mNewMessages = newMessages;
			mOldMessages = oldMessages;
		}

		/** The box's account (its user name). */
		public String getAccount() {
			return mAccount;
		}

		public boolean getMessagesWaiting() {
			return mMessagesWaiting;
		}

		public int getNewMessages() {
			return mNewMessages;
		}

		public int getOldMessages() {
			return mOldMessages;
		}
	}
}
