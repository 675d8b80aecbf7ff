/*
 * Guards and follows the call-integration switch through the hooks SwitchWidget offers. canChange
 * asks CallIntegrationPresenter whether the stored mode may become MANAGED (on) or null (off), and
 * refuses with a toast otherwise. onChanged runs after setChecked has stored the switch value. It
 * registers the calling account or syncs telephony, then opens the wizard if the presenter asks
 * for it.
 */
package cz.dorvezo.forms.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;

import cz.dorvezo.forms.presenter.CallIntegrationPresenter;
import cz.dorvezo.gui.R;
import cz.dorvezo.preferences.GuiSoftphonePreferences;
import cz.dorvezo.wizard.WizardActivity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The call-integration switch ("managed" on, the earlier mode off): no change during a call; on
 * registers the calling account, and opens the wizard while "managed" lacks its requirements (and
 * registers again when it closes); off brings the phone account in line with the earlier mode.
 */
public class CallIntegrationWidget extends SwitchWidget {
	public static final String MANAGED = "managed";
	private static final String WIZARD_KEY = "callIntegrationWizard";

	public CallIntegrationWidget(JSONObject json) {
		super(json);
	}

	@Override
	protected boolean canChange(Context context, boolean checked) {
		CallIntegrationPresenter presenter = new CallIntegrationPresenter(context);
		String oldValue = GuiSoftphonePreferences.instance().callIntegrationMode.get();
		if (!presenter.canChangeValue(oldValue, checked ? MANAGED : null)) {
			Toast.makeText(context, R.string.call_integration_change_during_call, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	@Override
	protected void onChanged(Context context, boolean checked) {
		CallIntegrationPresenter presenter = new CallIntegrationPresenter(context);
		// Read after SwitchWidget has saved the switch value, and passed to shouldShowWizard.
		String value = GuiSoftphonePreferences.instance().callIntegrationMode.get();
		if (checked) {
			presenter.registerCallingAccount();
		} else {
			// the telephony upkeep's sync, which also removes a system-managed account
			GuiSoftphonePreferences.instance().ensureTelephonyComponentsInValidState();
		}
		if (presenter.shouldShowWizard(value)) {
			openWizard(context);
		}
	}

	/**
	 * The wizard's steps ask for what "managed" still lacks (Bluetooth from Android 12 on); when it
	 * closes, the calling account is registered with what was granted.
	 */
	private void openWizard(Context context) {
		ActivityResultRegistry registry = ((ComponentActivity) context).getActivityResultRegistry();
		// A one-element array lets the result callback reach its own launcher to unregister it,
		// since a lambda cannot refer to a local that is still being assigned.
		ActivityResultLauncher<Intent>[] wizard = new ActivityResultLauncher[1];
		// The registration uses the fixed WIZARD_KEY on the activity's registry. Unregistering in
		// the callback frees the key before the next opening registers it again.
		wizard[0] = registry.register(WIZARD_KEY, new ActivityResultContracts.StartActivityForResult(), result -> {
			wizard[0].unregister();
			new CallIntegrationPresenter(context).registerCallingAccount();
		});
		wizard[0].launch(new Intent(context, WizardActivity.class)
				.putStringArrayListExtra(WizardActivity.EXTRA_STEPS, new ArrayList<>(List.of("PhonePermission", "BluetoothPermission"))));
	}
}
