/*
 * Loads a form by name, using DEFAULT_FORM when the intent gives none. It then titles the screen
 * and adds each item's view to the layout in the form's order. The loaded form is kept in mForm
 * for getForm.
 */
package cz.dorvezo.forms.activity;

import android.os.Bundle;

import cz.dorvezo.app.Activity;

import cz.dorvezo.forms.Form;
import cz.dorvezo.forms.Item;
import cz.dorvezo.gui.databinding.ActivityPreferencesBinding;

/**
 * Shows the form named by the {@link #EXTRA_FORM_NAME} extra ("settings", "preferences", "addons"),
 * read from the form definition shipped with the app (assets/forms/NAME.json); the LABEL extra, a
 * string resource id as text, names it.
 */
public class PreferencesActivity extends Activity {
	public static final String EXTRA_FORM_NAME = "FORM_NAME";
	public static final String EXTRA_LABEL = "LABEL";
	public static final String DEFAULT_FORM = "settings";

	private Form mForm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityPreferencesBinding binding = ActivityPreferencesBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		setSupportActionBar(binding.preferencesToolbar);
		String name = getIntent().getStringExtra(EXTRA_FORM_NAME);
		mForm = Form.load(this, name != null ? name : DEFAULT_FORM);
		String label = getIntent().getStringExtra(EXTRA_LABEL);
		// The label counts only when it is all digits and is then read as a string resource id. A
		// label such as "abc" or "-5" fails the digit test, and so does a missing one; both leave
		// the form's own title.
		setTitle(label != null && label.matches("\\d+") ? getString(Integer.parseInt(label)) : mForm.getTitle());
		for (Item item : mForm.getItems()) {
			binding.formItems.addView(item.getView(this));
		}
	}

	public Form getForm() {
		return mForm;
	}
}
