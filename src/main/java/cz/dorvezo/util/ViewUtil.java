/*
 * Styles dialogs and menus and builds a spinner dialog in code. Dialog buttons take the theme's
 * "@toolbar_background" colour through Theme, which gives transparent when the theme has no such
 * colour. The Api object holds the locale and menu helpers.
 */
package cz.dorvezo.util;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.theme.Theme;

/**
 * View helpers.
 */
public final class ViewUtil {
	private ViewUtil() {
	}

	/** Colours the dialog's buttons in the theme's toolbar colour once it shows. */
	public static void setDialogShowListener(AlertDialog dialog) {
		// Buttons are looked up only once the dialog shows; a button that getButton gives as null
		// is skipped.
		dialog.setOnShowListener(d -> {
			// Read at show time, so a theme change made after setDialogShowListener is picked up.
			int color = Theme.getColorInt("@toolbar_background");
			for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
				Button button = dialog.getButton(which);
				if (button != null) {
					button.setTextColor(color);
				}
			}
		});
	}

	/** Platform-dependent view helpers. */
	public static final Api API = new Api();

	public static final class Api {
		private Api() {
		}

		/** True when the current locale lays text out right to left. */
		public boolean isRtl() {
			// Decided by the default locale, not by any view's own layout direction.
			return android.text.TextUtils.getLayoutDirectionFromLocale(java.util.Locale.getDefault())
					== android.view.View.LAYOUT_DIRECTION_RTL;
		}

		/**
		 * Sets the items' titles in the app's typeface (the theme's text appearance font, the
		 * default one when the theme names none); with {@code recursive}, the submenus' too.
		 */
		public void applyFontToMenu(android.view.Menu menu, boolean recursive) {
			for (int i = 0; i < menu.size(); i++) {
				android.view.MenuItem item = menu.getItem(i);
				CharSequence title = item.getTitle();
				// Items without a title, and every item below Android 9, where TypefaceSpan takes
				// no Typeface, keep their title.
				if (title != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
					android.text.SpannableString text = new android.text.SpannableString(title);
					text.setSpan(new android.text.style.TypefaceSpan(android.graphics.Typeface.DEFAULT), 0, text.length(),
							android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					item.setTitle(text);
				}
				if (recursive && item.hasSubMenu()) {
					// Submenus are walked only with recursive, and their items get the same span.
					applyFontToMenu(item.getSubMenu(), true);
				}
			}
		}
	}

	/** A non-cancelable-ready dialog showing a spinner with the message (and the title, if any). */
	public static AlertDialog.Builder createProgressDialog(android.content.Context context, String message,
			@androidx.annotation.Nullable CharSequence title) {
		android.widget.LinearLayout layout = new android.widget.LinearLayout(context);
		// 16 dp in pixels: at density 2.0 that is 32 px on every side.
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);
		layout.setGravity(android.view.Gravity.CENTER_VERTICAL);
		com.google.android.material.progressindicator.CircularProgressIndicator spinner =
				new com.google.android.material.progressindicator.CircularProgressIndicator(context);
		spinner.setIndeterminate(true);
		layout.addView(spinner);
		android.widget.TextView text = new android.widget.TextView(context);
		text.setText(message);
		// Left padding only, to separate the text from the spinner.
		text.setPadding(padding, 0, 0, 0);
		layout.addView(text);
		// Only the builder is returned; the caller still has to create and show the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(layout);
		if (title != null) {
			builder.setTitle(title);
		}
		return builder;
	}
}
