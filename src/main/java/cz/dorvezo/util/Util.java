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

	/** The text as a spannable in the app's font (the platform font: the app ships no other). */
	public static android.text.SpannableString getFontSpannableString(String text) {
		return new android.text.SpannableString(text);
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
