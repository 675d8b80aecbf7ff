package cz.dorvezo.libsoftphone.event;

/**
 * A call as an SDK event.
 */
public class CallEvent extends Event {
	public CallEvent(long eventId) {
		super(eventId);
	}

	/** Direction of a call the user places. */
	public static final int DIRECTION_OUTGOING = 2;
	public static final int DIRECTION_INCOMING = 1;

	private String mAccountId;
	private RemoteUser mRemoteUser;
	private int mDirection = DIRECTION_INCOMING;
	private final Timestamp mTimestamp = Timestamp.now();
	private final java.util.Map<String, String> mAttributes = new java.util.HashMap<>();
	private String mAccountHint = "";

	public CallEvent(long eventId, String accountId, RemoteUser remoteUser, int direction) {
		this(eventId);
		mAccountId = accountId;
		mRemoteUser = remoteUser;
		mDirection = direction;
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
		return new GroupObjectId(getEventId());
	}

	public CallObjectId getObjectId() {
		return new CallObjectId(getEventId());
	}
}
