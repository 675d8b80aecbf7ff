/*
 * Shows either a progress state or a not-found message, chosen from the action of each intent it
 * receives. onCreate and onNewIntent both pass the intent to apply; onNewIntent first stores it
 * with setIntent, so getIntent matches what is shown. Any action other than the two known states,
 * including ACTION_DISMISS or a null action, closes the screen.
 */
package cz.dorvezo.forms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.R;
import cz.dorvezo.gui.databinding.ActivityLocationAlertBinding;

/**
 * The engine's location alert while it looks for the device's location (e.g. for an emergency
 * call). The intent's action sets the state: "fetching", "not_found" or "dismiss" (closes it).
 * Single top, so each new state reaches the shown alert.
 */
public class LocationAlertActivity extends Activity {
	public static final String ACTION_FETCHING = "fetching";
	public static final String ACTION_NOT_FOUND = "not_found";
	public static final String ACTION_DISMISS = "dismiss";

	private ActivityLocationAlertBinding mBinding;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBinding = ActivityLocationAlertBinding.inflate(getLayoutInflater());
		setContentView(mBinding.getRoot());
		// OK is made visible in the not-found state, and its click closes the alert.
		mBinding.locationAlertOk.setOnClickListener(v -> finish());
		apply(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		apply(intent);
	}

	private void apply(Intent intent) {
		String action = intent.getAction();
		if (ACTION_NOT_FOUND.equals(action)) {
			mBinding.locationAlertProgress.setVisibility(View.GONE);
			mBinding.locationAlertMessage.setText(R.string.location_alert_not_found);
			mBinding.locationAlertOk.setVisibility(View.VISIBLE);
		} else if (ACTION_FETCHING.equals(action)) {
			mBinding.locationAlertProgress.setVisibility(View.VISIBLE);
			mBinding.locationAlertMessage.setText(R.string.location_alert_fetching);
			mBinding.locationAlertOk.setVisibility(View.GONE);
		} else {
			finish();
		}
	}
}
