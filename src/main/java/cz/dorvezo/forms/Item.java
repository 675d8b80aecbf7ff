/*
 * Builds one form row from its JSON definition and owns that row's view. The view is created on
 * the first getView and cached, so the visibility in mVisible is applied both when the view is
 * built and on every later setVisible; calling setVisible before or after getView ends in the same
 * state. Subclasses replace onCreateView and onClick. The base row is a padded text line whose
 * click opens the named form in PreferencesActivity.
 */
package cz.dorvezo.forms;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.forms.activity.PreferencesActivity;
import cz.dorvezo.forms.widget.Widget;

import org.json.JSONObject;

/**
 * One row of a form. A plain item shows its title; with a "form" attribute it is a button that
 * opens that form. Items shown only while a condition holds get it through {@link #setVisible}.
 */
public class Item {
	private final String mKey;
	private final String mTitle;
	private final String mForm;
	private View mView;
	private boolean mVisible = true;

	public Item(JSONObject json) {
		// A missing key or form stays null. onClick tests mForm only against null, so a "form"
		// given as an empty string still starts PreferencesActivity.
		mKey = json.optString("key", null);
		mTitle = json.optString("title", "");
		mForm = json.optString("form", null);
	}

	public String getKey() {
		return mKey;
	}

	public String getTitle() {
		return mTitle;
	}

	/** Plain items report no values, so the listener is not kept; widgets override this. */
	public void bindListener(Widget.OnValueChangedListener listener) {
	}

	public View getView(Context context) {
		// Only the first call builds the view. setVisible may already have run, so its stored
		// state is applied here.
		if (mView == null) {
			mView = onCreateView(context);
			mView.setVisibility(mVisible ? View.VISIBLE : View.GONE);
		}
		return mView;
	}

	protected View onCreateView(Context context) {
		TextView view = new TextView(context);
		// 16 dp converted to pixels for this display, e.g. 32 px at density 2.0; the text size
		// below is in sp, so it also follows the user's font scale.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
				context.getResources().getDisplayMetrics());
		view.setPadding(padding, padding, padding, padding);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		view.setText(mTitle);
		view.setOnClickListener(v -> onClick(v.getContext()));
		return view;
	}

	/** A click on the row: opens the item's form, if it names one. */
	protected void onClick(Context context) {
		if (mForm != null) {
			context.startActivity(new Intent(context, PreferencesActivity.class)
					.putExtra(PreferencesActivity.EXTRA_FORM_NAME, mForm));
		}
	}

	public boolean isVisible() {
		return mVisible;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
		if (mView != null) {
			mView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
}
