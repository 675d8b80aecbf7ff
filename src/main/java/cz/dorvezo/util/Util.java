/*
 * Groups stateless helpers over the app's context: switching manifest components, testing and
 * starting intents, handling "intent:" links with a browser fallback, spotting emulators, adding a
 * call-through contact in one batch, checking for a WebView provider and sharing a file through
 * the chooser. Where no context is passed, they take it from AndroidUtil. tryHandleExternalIntent
 * builds on isCallableIntent and openUrl.
 */
package cz.dorvezo.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Small helpers over the app's context.
 */
public final class Util {
	private Util() {
	}

	/** Switches one of the app's manifest components on or off. */
	public static void enableComponent(Class<?> component, boolean enabled) {
		Context context = AndroidUtil.getContext();
		// DONT_KILL_APP keeps the process running through the change, and the setting persists
		// across restarts.
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, component),
				enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	/** Switches the app's manifest component of that class name (an activity-alias too) on or off. */
	public static void enableComponent(String className, boolean enabled) {
		Context context = AndroidUtil.getContext();
		// A ComponentName built from a class name can name an activity-alias, which has no class
		// of its own.
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, className),
				enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	/** True when some activity can take the intent. */
	public static boolean isCallableIntent(android.content.Intent intent) {
		// Flags 0 count any matching activity, not only those in the default category.
		return !AndroidUtil.getContext().getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	/**
	 * Opens the uri in the app that handles it (a browser, a mail app...). Returns false when no app
	 * takes it.
	 */
	public static boolean openUrl(Context context, android.net.Uri uri) {
		android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW, uri);
		// Starting an activity from a context that isn't an activity needs a new task, or
		// startActivity throws.
		if (!(context instanceof android.app.Activity)) {
			intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
			return true;
		} catch (android.content.ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * Handles an "intent:" link (an Android intent written as a URI): starts its target when an app
	 * takes it, else opens its "browser_fallback_url". Returns false for other links.
	 */
	public static boolean tryHandleExternalIntent(Context context, android.content.Intent intent) {
		android.net.Uri data = intent.getData();
		// Only the "intent" scheme, in any letter case, is handled; null data or other schemes
		// return false so the caller can handle the link itself.
		if (data == null || !"intent".equalsIgnoreCase(data.getScheme())) {
			return false;
		}
		try {
			// URI_INTENT_SCHEME parses the "intent:...#Intent;...;end" form, taking action,
			// package and extras from the fragment.
			android.content.Intent target = android.content.Intent.parseUri(data.toString(), android.content.Intent.URI_INTENT_SCHEME);
			// With component and selector cleared and BROWSABLE added, only activities whose
			// intent filters accept browsable links can take the intent, and never a component the
			// link names directly.
			target.addCategory(android.content.Intent.CATEGORY_BROWSABLE).setComponent(null).setSelector(null);
			if (!(context instanceof android.app.Activity)) {
				target.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			if (isCallableIntent(target)) {
				context.startActivity(target);
				return true;
			}
			// When no activity matches, the browser_fallback_url extra is opened with openUrl
			// instead; no fallback, or no app for it, gives false.
			String fallback = target.getStringExtra("browser_fallback_url");
			return fallback != null && openUrl(context, android.net.Uri.parse(fallback));
		} catch (java.net.URISyntaxException e) {
			// A malformed intent URI gives false.
			return false;
		}
	}

	/** The text in the app's font (the theme's default typeface). */
	public static android.text.SpannableString getFontSpannableString(String text) {
		return new android.text.SpannableString(text);
	}

	/** True on an emulator (or a test host). */
	public static boolean isEmulator() {
		String fingerprint = android.os.Build.FINGERPRINT;
		// Any one of these common emulator and Robolectric build strings is enough.
		return fingerprint.startsWith("generic") || fingerprint.contains("emulator") || fingerprint.contains("robolectric")
				|| android.os.Build.MODEL.contains("Emulator") || android.os.Build.MODEL.contains("Android SDK built for");
	}

	/**
	 * Adds a contact named {@code title} with the call-through number, so that the call-through
	 * shows by name in the phone's call log; the error message, when there is one, goes in its note.
	 */
	public static void createCallThroughContact(String title, String number, String errorMessage) {
		java.util.ArrayList<android.content.ContentProviderOperation> ops = new java.util.ArrayList<>();
		// The raw contact must be the first operation: the later rows point to its new id through
		// a back reference to index 0.
		ops.add(android.content.ContentProviderOperation.newInsert(android.provider.ContactsContract.RawContacts.CONTENT_URI)
				.withValue(android.provider.ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(android.provider.ContactsContract.RawContacts.ACCOUNT_NAME, null)
				.build());
		ops.add(android.content.ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(android.provider.ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(android.provider.ContactsContract.Data.MIMETYPE, android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, title)
				.build());
		ops.add(android.content.ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(android.provider.ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(android.provider.ContactsContract.Data.MIMETYPE, android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER, number)
				.withValue(android.provider.ContactsContract.CommonDataKinds.Phone.TYPE, android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
				.build());
		// The note row is added only for a non-empty message.
		if (errorMessage != null && !errorMessage.isEmpty()) {
			ops.add(android.content.ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(android.provider.ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(android.provider.ContactsContract.Data.MIMETYPE, android.provider.ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
					.withValue(android.provider.ContactsContract.CommonDataKinds.Note.NOTE, errorMessage)
					.build());
		}
		try {
			AndroidUtil.getContext().getContentResolver().applyBatch(android.provider.ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			new cz.dorvezo.ali.Log(Util.class).warning("Call-through contact not created: %s", e);
		}
	}

	/** Whether a WebView provider is installed, so that a WebView can be created. */
	public static boolean isWebViewAvailable(Context context) {
		try {
			// From Android 8.0 the installed provider package is asked for directly; before that
			// only the system feature flag is checked.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				return android.webkit.WebView.getCurrentWebViewPackage() != null;
			}
			return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW);
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** Offers a file to other apps through the system's share sheet. */
	public static void shareFile(android.app.Activity activity, ShareFileRequest request) {
		android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND)
				.setType(request.mMimeType)
				.putExtra(android.content.Intent.EXTRA_STREAM, request.mUri)
				.putExtra(android.content.Intent.EXTRA_SUBJECT, request.mSubject)
				.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(android.content.Intent.createChooser(send, request.mTitle));
	}

	/** What {@link #shareFile} shares: a content Uri, its MIME type, a chooser title and a subject. */
	public static final class ShareFileRequest {
		private final android.net.Uri mUri;
		private final String mTitle;
		private final String mMimeType;
		private final String mSubject;

		/**
		 * Built only through Builder; fields never set stay null and go into the intent as null.
		 */
		private ShareFileRequest(Builder builder) {
			mUri = builder.mUri;
			mTitle = builder.mTitle;
			mMimeType = builder.mMimeType;
			mSubject = builder.mSubject;
		}

		public static final class Builder {
			private android.net.Uri mUri;
			private String mTitle;
			private String mMimeType;
			private String mSubject;

			public Builder setUri(android.net.Uri uri) {
				mUri = uri;
				return this;
			}

			public Builder setTitle(String title) {
				mTitle = title;
				return this;
			}

			public Builder setMimeType(String mimeType) {
				mMimeType = mimeType;
				return this;
			}

			public Builder setSubject(String subject) {
				mSubject = subject;
				return this;
			}

			public ShareFileRequest build() {
				return new ShareFileRequest(this);
			}
		}
	}
}
