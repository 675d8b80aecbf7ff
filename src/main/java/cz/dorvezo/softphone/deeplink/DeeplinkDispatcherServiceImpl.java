/*
 * Routes each kind of deep link to a single action. Phone numbers become engine calls, voice by
 * default. Messages open the conversation screen as a new task from whatever context was passed.
 * Provisioning links go to the preferences' URL processing, and commands go to the URL-command
 * service resolved during dependency acquisition. A rejected provisioning link or an unhandled
 * command is only logged and never reported back to the caller.
 */
package cz.dorvezo.softphone.deeplink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.sm.ServiceResolver;
import cz.dorvezo.browser.service.urlcommand.UrlCommandService;
import cz.dorvezo.deeplink.DeeplinkDispatcherService;
import cz.dorvezo.deeplink.entity.TelecomNumber;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.preferences.GuiSoftphonePreferences;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.startup.ApplicationServices;

/**
 * Acts on deep links in the plainest way: a number is called (the engine places the call, and the
 * call handler opens the call screen for it), a message opens its conversation, a provisioning link goes to the engine,
 * a command to the URL-command service.
 */
public class DeeplinkDispatcherServiceImpl extends ApplicationServices.ServiceImpl implements DeeplinkDispatcherService {
	private static final Log LOG = new Log(DeeplinkDispatcherServiceImpl.class);

	private UrlCommandService mUrlCommandService;

	@Override
	public void acquireDependencies(ServiceResolver<ApplicationServices.Service> resolver) {
		super.acquireDependencies(resolver);
		mUrlCommandService = resolver.getService(UrlCommandService.class);
	}

	@Override
	public void onPhoneNumber(Context context, TelecomNumber number, DialAction dialAction) {
		// The engine tells the app of the new call, and the call handler opens the call screen.
		Instance.Calls.newCall(number.getNumber(), dialAction == null ? DialAction.VOICE_CALL : dialAction);
	}

	@Override
	public void onMessage(Context context, TelecomNumber number, String body) {
		StreamParty party = new StreamParty();
		party.setCurrentTransportUri(number.getNumber());
		// FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity, which
		// Android otherwise rejects.
		context.startActivity(MessageDetailActivity.Contract.displayConversation(party)
				.withBody(body)
				.build(context)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	@Override
	public void onProvisioning(Context context, Uri uri, boolean secured) {
		// The secured flag is passed through unchanged; the result only decides whether a warning
		// is logged.
		if (!GuiSoftphonePreferences.instance().processUrl(uri.toString(), secured)) {
			LOG.warning("The engine did not take the provisioning link %s", uri);
		}
	}

	@Override
	public void onCommand(Context context, Uri uri) {
		if (!mUrlCommandService.tryHandleCommand(uri)) {
			LOG.warning("Command %s was not handled", uri);
		}
	}
}
