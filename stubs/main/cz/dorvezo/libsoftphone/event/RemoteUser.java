package cz.dorvezo.libsoftphone.event;

/**
 * Stands in for the native engine's remote party of an event.
 */
public class RemoteUser {
	private final String mTransportUri;
	private final String mDisplayName;

	public RemoteUser(String transportUri, String displayName) {
		mTransportUri = transportUri;
		mDisplayName = displayName;
	}

	public String getTransportUri() {
		return mTransportUri;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public StreamParty toStreamParty() {
		StreamParty party = new StreamParty(mTransportUri);
		party.displayName = mDisplayName;
		return party;
	}
}
