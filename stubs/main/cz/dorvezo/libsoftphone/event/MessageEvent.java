package cz.dorvezo.libsoftphone.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the native engine's message event: one message of a conversation.
 */
public class MessageEvent {
	private final long mEventId;
	private final String mAccountId;
	private final EventStream mStream;
	private final List<RemoteUser> mRemoteUsers = new ArrayList<>();
	private final List<EventAttachment> mAttachments = new ArrayList<>();
	private final String mText;
	private final Timestamp mTimestamp = Timestamp.now();

	public MessageEvent(long eventId, String accountId, EventStream stream, RemoteUser remoteUser, String text) {
		mEventId = eventId;
		mAccountId = accountId;
		mStream = stream;
		mRemoteUsers.add(remoteUser);
		mText = text;
	}

	public long getEventId() {
		return mEventId;
	}

	public String getAccountId() {
		return mAccountId;
	}

	public EventStream getStream() {
		return mStream;
	}

	public String getStreamKey() {
		return mStream.getKey();
	}

	public RemoteUser getRemoteUser(int index) {
		return mRemoteUsers.get(index);
	}

	public String getText() {
		return mText;
	}

	public Timestamp getTimestamp() {
		return mTimestamp;
	}

	public int getAttachmentCount() {
		return mAttachments.size();
	}

	public EventAttachment getAttachmentAt(int index) {
		return mAttachments.get(index);
	}

	public void addAttachment(EventAttachment attachment) {
		mAttachments.add(attachment);
	}
}
