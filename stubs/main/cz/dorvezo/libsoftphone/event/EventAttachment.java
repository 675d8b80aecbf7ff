package cz.dorvezo.libsoftphone.event;

/**
 * Stands in for the native engine's message attachment: a named file of a content type.
 */
public class EventAttachment {
	private final String mName;
	private final String mContentType;

	public EventAttachment(String name, String contentType) {
		mName = name;
		mContentType = contentType;
	}

	public String getName() {
		return mName;
	}

	public String getContentType() {
		return mContentType;
	}
}
