/*
 * Takes a snapshot of the unread messages and counts the distinct conversations among them by
 * stream key.
 */
package cz.dorvezo.softphone.message.data;

import cz.dorvezo.libsoftphone.event.MessageEvent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The unread messages, oldest first, and how many conversations they belong to.
 */
public class UnreadMessagesInfo {
	private final List<MessageEvent> mUnreadMessages;
	private final int mConversationCount;

	public UnreadMessagesInfo(List<MessageEvent> unreadMessages) {
		// Copied, so later changes to the caller's list don't show here.
		mUnreadMessages = new ArrayList<>(unreadMessages);
		Set<String> keys = new LinkedHashSet<>();
		for (MessageEvent message : unreadMessages) {
			keys.add(message.getStreamKey());
		}
		// Example: stream keys A, B, A give 2; an empty list gives 0, so
		// isOnlyOneConversationUnread is false.
		mConversationCount = keys.size();
	}

	public int getConversationCount() {
		return mConversationCount;
	}

	public List<MessageEvent> getUnreadMessageList() {
		return mUnreadMessages;
	}

	public boolean isOnlyOneConversationUnread() {
		return mConversationCount == 1;
	}
}
