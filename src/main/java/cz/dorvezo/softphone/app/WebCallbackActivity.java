package cz.dorvezo.softphone.app;

import android.os.Bundle;

import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.databinding.ActivityWebCallbackBinding;

/**
 * Tells the user that the web callback was requested and the call will come.
 */
public class WebCallbackActivity extends Activity {
	/** Shown only while the app is in the foreground; otherwise a toast tells it. */
	public static boolean shouldStart() {
		return isAnyActive();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityWebCallbackBinding binding = ActivityWebCallbackBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		binding.webCallbackClose.setOnClickListener(v -> finish());
	}
}
