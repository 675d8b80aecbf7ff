package cz.dorvezo.libsoftphone.event;

import cz.dorvezo.libsoftphone.contacts.ContactSource;

/**
 * Stands in for the native engine's conversation party: a name, a transport URI and the contact
 * it was matched to.
 */
public class StreamParty {
	public String displayName;
	public ContactId contactId;
	private String mCurrentTransportUri;

	public StreamParty() {
	}

	public StreamParty(String uri) {
		mCurrentTransportUri = uri;
	}

	public String getCurrentTransportUri() {
		return mCurrentTransportUri;
	}

	public void setCurrentTransportUri(String uri) {
		mCurrentTransportUri = uri;
	}

	/** The engine matches the party to a contact of the account; the stand-in has no contacts. */
	public StreamParty match(String accountId) {
		return this;
	}

	public static final class ContactId {
		public final ContactSource source;
		public final String id;

		public ContactId(ContactSource source, String id) {
			this.source = source;
			this.id = id;
		}
	}
}
