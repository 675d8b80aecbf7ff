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
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, component),
				enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	/** Switches the app's manifest component of that class name (an activity-alias too) on or off. */
	public static void enableComponent(String className, boolean enabled) {
		Context context = AndroidUtil.getContext();
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, className),
				enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	/** True when some activity can take the intent. */
	public static boolean isCallableIntent(android.content.Intent intent) {
		return !AndroidUtil.getContext().getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	/**
	 * Opens the uri in the app that handles it (a browser, a mail app...). Returns false when no app
	 * takes it.
	 */
	public static boolean openUrl(Context context, android.net.Uri uri) {
		android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW, uri);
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
		if (data == null || !"intent".equalsIgnoreCase(data.getScheme())) {
			return false;
		}
		try {
			android.content.Intent target = android.content.Intent.parseUri(data.toString(), android.content.Intent.URI_INTENT_SCHEME);
			target.addCategory(android.content.Intent.CATEGORY_BROWSABLE).setComponent(null).setSelector(null);
			if (!(context instanceof android.app.Activity)) {
				target.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			if (isCallableIntent(target)) {
				context.startActivity(target);
				return true;
			}
			String fallback = target.getStringExtra("browser_fallback_url");
			return fallback != null && openUrl(context, android.net.Uri.parse(fallback));
		} catch (java.net.URISyntaxException e) {
			return false;
		}
	}

	/** The text in the app's font (the theme's default typeface). */
	public static CharSequence getFontSpannableString(String text) {
		return new android.text.SpannableString(text);
	}

	/** True on an emulator (or a test host). */
	public static boolean isEmulator() {
		String fingerprint = android.os.Build.FINGERPRINT;
		return fingerprint.startsWith("generic") || fingerprint.contains("emulator") || fingerprint.contains("robolectric")
				|| android.os.Build.MODEL.contains("Emulator") || android.os.Build.MODEL.contains("Android SDK built for");
	}

	/**
	 * Adds a contact named {@code title} with the call-through number, so that the call-through
	 * shows by name in the phone's call log; the error message, when there is one, goes in its note.
	 */
	public static void createCallThroughContact(String title, String number, String errorMessage) {
		java.util.ArrayList<android.content.ContentProviderOperation> ops = new java.util.ArrayList<>();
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
}
