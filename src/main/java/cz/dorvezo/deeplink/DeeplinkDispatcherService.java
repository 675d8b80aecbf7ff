/*
 * Service contract, marked for the Init runtime level, with one callback per kind of link: a
 * parsed number with an optional dial action, a number with a message body, a provisioning uri
 * with its secured flag, or a command uri.
 */
package cz.dorvezo.deeplink;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import cz.dorvezo.deeplink.entity.TelecomNumber;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.startup.ApplicationServices;
import cz.dorvezo.startup.ServiceRuntimeLevel;

/**
 * Acts on what {@link DeeplinkService} found in a link.
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Init)
public interface DeeplinkDispatcherService extends ApplicationServices.Service {
	void onPhoneNumber(Context context, TelecomNumber number, @Nullable DialAction dialAction);

	void onMessage(Context context, TelecomNumber number, String body);

	void onProvisioning(Context context, Uri uri, boolean secured);

	void onCommand(Context context, Uri uri);
}
