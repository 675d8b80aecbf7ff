package cz.dorvezo.deeplink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.startup.ApplicationServices;
import cz.dorvezo.startup.ServiceRuntimeLevel;

/**
 * Routes the app's deep links (call, message, provisioning and command links) to their handlers.
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Init)
public interface DeeplinkService extends ApplicationServices.Service {
	/** Returns true when an action was found for the intent (it may run later, once elevated). */
	boolean tryHandleDeeplink(Context context, Intent intent);

	/** An intent that opens the uri through {@link RouterActivity}. */
	Intent getDeeplinkIntent(Uri uri);

	/** An intent that calls the uri through {@link RouterActivity}, with an optional dial action. */
	Intent getCallDeeplinkIntent(Uri uri, DialAction dialAction);
}
