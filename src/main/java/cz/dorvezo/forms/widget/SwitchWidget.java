/*
 * Shows a SwitchCompat whose state is read from storage rather than kept in the view. A user
 * toggle calls setChecked, which asks canChange, saves, runs onChanged, redraws and then tells
 * listeners. A refusal only redraws, which flips the switch back to the stored value.
 */
package cz.dorvezo.forms.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import cz.dorvezo.forms.storage.PreferencesStorage;
import cz.dorvezo.util.Types;

import org.json.JSONObject;

/**
 * An on/off widget whose value lives in its storage under its key: the form's "storage" names a
 * class of cz.dorvezo.forms.storage, the default being {@link PreferencesStorage}.
 */
public class SwitchWidget extends Widget {
	private final PreferencesStorage mStorage;
	private SwitchCompat mSwitch;

	public SwitchWidget(JSONObject json) {
		super(json);
		mStorage = PreferencesStorage.create(json.optString("storage", null));
	}

	public PreferencesStorage getStorage() {
		return mStorage;
	}

	public boolean isChecked() {
		return Types.toBool(mStorage.load(getKey()));
	}

	/** Stores CHECKED if {@link #canChange} lets it, and tells the listeners; false when refused. */
	public boolean setChecked(Context context, boolean checked) {
		if (!canChange(context, checked)) {
			refresh();
			return false;
		}
		mStorage.save(getKey(), checked, null);
		onChanged(context, checked);
		refresh();
		notifyValueChanged(checked);
		return true;
	}

	/** Whether the value may now become CHECKED. */
	protected boolean canChange(Context context, boolean checked) {
		return true;
	}

	/** After the value was stored. */
	protected void onChanged(Context context, boolean checked) {
	}

	private void refresh() {
		if (mSwitch != null) {
			// The listener is removed while the state is set; otherwise setting the view would
			// call setChecked here again and save the same value twice.
			mSwitch.setOnCheckedChangeListener(null);
			mSwitch.setChecked(isChecked());
			mSwitch.setOnCheckedChangeListener((button, checked) -> setChecked(button.getContext(), checked));
		}
	}

	@Override
	protected View onCreateView(Context context) {
		mSwitch = new SwitchCompat(context);
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
				context.getResources().getDisplayMetrics());
		mSwitch.setPadding(padding, padding, padding, padding);
		mSwitch.setText(getTitle());
		// Sets the first state from storage and attaches the toggle listener.
		refresh();
		return mSwitch;
	}
}
