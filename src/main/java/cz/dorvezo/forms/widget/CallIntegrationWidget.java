package cz.dorvezo.forms.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import cz.dorvezo.forms.presenter.CallIntegrationPresenter;
import cz.dorvezo.gui.R;
import cz.dorvezo.preferences.GuiSoftphonePreferences;
import cz.dorvezo.wizard.WizardActivity;

import org.json.JSONObject;

/**
 * The call-integration switch ("managed" on, the earlier mode off): no change during a call; on
 * registers the calling account, and opens the wizard while "managed" lacks its requirements.
 */
public class CallIntegrationWidget extends SwitchWidget {
	public static final String MANAGED = "managed";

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
		String value = GuiSoftphonePreferences.instance().callIntegrationMode.get();
		presenter.registerCallingAccount();
		if (presenter.shouldShowWizard(value)) {
			openWizard(context);
		}
	}

	/** The wizard's steps ask for what "managed" still lacks. */
	private void openWizard(Context context) {
		context.startActivity(new Intent(context, WizardActivity.class));
	}
}
