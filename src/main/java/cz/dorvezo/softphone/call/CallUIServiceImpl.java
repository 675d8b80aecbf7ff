package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.Intent;

import cz.dorvezo.startup.ApplicationServices;

public class CallUIServiceImpl extends ApplicationServices.ServiceImpl implements CallUIService {
	@Override
	public Intent getCommonIntent() {
		return new Intent(this, CallActivity.class)
				.setAction(Intent.ACTION_MAIN)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	}

	@Override
	public void startCallActivity(Context context) {
		context.startActivity(getCommonIntent());
	}
}
