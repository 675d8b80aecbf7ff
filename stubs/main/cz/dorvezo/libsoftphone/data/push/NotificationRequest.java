package cz.dorvezo.libsoftphone.data.push;

import java.util.Optional;

/**
 * Stands in for the SDK's server notification request: what the server asks the app to show.
 */
public class NotificationRequest {
	private final String mId;
	private final String mTitle;
	private final String mSubTitle;
	private final String mMessage;
	private final ActionRequest mAction;
	private final NotificationPersistence mPersistence;
	private final NotificationRequestPriority mPriority;

	public NotificationRequest(String id, String title, String subTitle, String message, ActionRequest action,
			NotificationPersistence persistence, NotificationRequestPriority priority) {
		mId = id;
		mTitle = title;
		mSubTitle = subTitle;
		mMessage = message;
		mAction = action;
		mPersistence = persistence;
		mPriority = priority;
	}

	public Optional<String> getId() {
		return Optional.ofNullable(mId);
	}

	public Optional<String> getTitle() {
		return Optional.ofNullable(mTitle);
	}

	public Optional<String> getSubTitle() {
		return Optional.ofNullable(mSubTitle);
	}

	public Optional<String> getMessage() {
		return Optional.ofNullable(mMessage);
	}

	public Optional<ActionRequest> getAction() {
		return Optional.ofNullable(mAction);
	}

	public NotificationPersistence getPersistence() {
		return mPersistence;
	}

	public NotificationRequestPriority getPriority() {
		return mPriority;
	}
}
