/*
 * Collects what one conversation's message notification needs. The inbox style, timestamp, names
 * and party are fixed at construction, and only the unread count grows as more messages arrive.
 */
package cz.dorvezo.softphone.message.data;

import androidx.core.app.NotificationCompat;

import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.Timestamp;

/**
 * The unread messages of one conversation, as one notification shows them.
 */
public class NotificationGroup {
	private final NotificationCompat.InboxStyle mStyle;
	private final Timestamp mTimestamp;
	private final String mStreamName;
	private final String mFirstMessage;
	private final String mStreamKey;
	private final StreamParty mStreamParty;
	/**
	 * Starts at 1 for the message that created the group; each incrementCount call adds one.
	 */
	private int mCount = 1;

	public NotificationGroup(NotificationCompat.InboxStyle style, Timestamp timestamp, String streamName,
			String firstMessage, String streamKey, StreamParty streamParty) {
		mStyle = style;
		mTimestamp = timestamp;
		mStreamName = streamName;
		mFirstMessage = firstMessage;
		mStreamKey = streamKey;
		mStreamParty = streamParty;
	}

	public void incrementCount() {
		mCount++;
	}

	public NotificationCompat.InboxStyle getStyle() {
		return mStyle;
	}

	public Timestamp getTimestamp() {
		return mTimestamp;
	}

	public String getStreamKey() {
		return mStreamKey;
	}

	public StreamParty getStreamParty() {
		return mStreamParty;
	}

	/** The conversation's name, with the count once more than one message is unread. */
	public String getTitle() {
		// Example: after two incrementCount calls on the stream "Alice" the title is "Alice (3)";
		// with a single message it is just "Alice".
		return mCount > 1 ? mStreamName + " (" + mCount + ")" : mStreamName;
	}

	public String getText() {
		return mFirstMessage;
	}
}
