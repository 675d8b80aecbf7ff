/*
 * Activity that sets no content: in onCreate it forwards its launching intent to DeeplinkService,
 * logs a warning when no action was found, and finishes in either case.
 */
package cz.dorvezo.deeplink;

import android.app.Activity;
import android.os.Bundle;

import cz.dorvezo.ali.Log;
import cz.dorvezo.startup.Embryo;

/**
 * The entry of every deep link: hands the intent to {@link DeeplinkService} and closes.
 */
public class RouterActivity extends Activity {
	private static final Log LOG = new Log(RouterActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!Embryo.getService(DeeplinkService.class).tryHandleDeeplink(this, getIntent())) {
			LOG.warning("No action for deeplink %s", getIntent());
		}
		finish();
	}
}
