package cz.dorvezo.libsoftphone.event;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the native engine's call event: one call, its party, account and attributes.
 */
public class CallEvent extends Event {
	/** Direction of a call the user places. */
	public static final int DIRECTION_OUTGOING = 2;
	public static final int DIRECTION_INCOMING = 1;

	private final String mAccountId;
	private final RemoteUser mRemoteUser;
	private final int mDirection;
	private final Timestamp mTimestamp;
	private final Map<String, String> mAttributes = new HashMap<>();
	private String mAccountHint = "";
	private GroupObjectId mGroupId;
	private CallObjectId mObjectId;

	public CallEvent(long eventId, String accountId, RemoteUser remoteUser, int direction) {
		super(eventId);
		mAccountId = accountId;
		mRemoteUser = remoteUser;
		mDirection = direction;
		mTimestamp = Timestamp.now();
		mGroupId = new GroupObjectId(eventId);
		mObjectId = new CallObjectId(eventId);
	}

	public String getAccountId() {
		return mAccountId;
	}

	public RemoteUser getRemoteUser() {
		return mRemoteUser;
	}

	public int getDirection() {
		return mDirection;
	}

	public Timestamp getTimestamp() {
		return mTimestamp;
	}

	public String getAttribute(String name) {
		return mAttributes.get(name);
	}

	public void setAttribute(String name, String value) {
		mAttributes.put(name, value);
	}

	public String getAccountHint() {
		return mAccountHint;
	}

	public void setAccountHint(String hint) {
		mAccountHint = hint != null ? hint : "";
	}

	public GroupObjectId getGroupId() {
		return mGroupId;
	}

	public CallObjectId getObjectId() {
		return mObjectId;
	}
}
