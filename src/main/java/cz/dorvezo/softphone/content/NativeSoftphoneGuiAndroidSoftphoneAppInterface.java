/*
 * Turns events from the native softphone library into GUI actions: it opens conversations and
 * calls, shows toasts, alert dialogs and location alerts, creates call-through contacts and clears
 * the web cache. Most handlers start an activity from a non-activity context, so they add
 * FLAG_ACTIVITY_NEW_TASK, which Android requires in that case. The location alert is driven only
 * by intents to LocationAlertActivity, whose action ("fetching", "not_found" or "dismiss") tells
 * it what to show. Failures that need a window use the most recently active activity, and only log
 * when there is none.
 */
package cz.dorvezo.softphone.content;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.content.CallActionSheetConfigDialogActivity;
import cz.dorvezo.content.NativeGuiAndroidSoftphoneAppInterface;
import cz.dorvezo.forms.activity.LocationAlertActivity;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.preferences.GuiSoftphonePreferences;
import cz.dorvezo.softphone.app.WebCallbackActivity;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Permissions;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.Util;

/**
 * Represents entry point from the lib. The purpose of this class is to provide
 * implementation of all interactions with Java GUI.
 */
public class NativeSoftphoneGuiAndroidSoftphoneAppInterface extends NativeGuiAndroidSoftphoneAppInterface {
	private static final Log LOG = new Log(NativeSoftphoneGuiAndroidSoftphoneAppInterface.class);

	@Override
	public void composeMessageTo(CallEvent event) {
		// The party is built from the remote user's transport uri and then matched against the
		// default account id before the conversation is opened.
		StreamParty party = new StreamParty();
		party.setCurrentTransportUri(event.getRemoteUser().getTransportUri());
		party.match(Instance.Registration.getDefaultAccountId());

		// The conversation screen opens with the keyboard shown, so the user can type the reply
		// straight away.
		Embryo.getApplicationCtx().startActivity(
				MessageDetailActivity.Contract.displayConversation(party).showKeyBoard().build(AndroidUtil.getContext())
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	@Override
	protected Class<? extends Activity> getCallActivity() {
		return CallActivity.class;
	}

	@Override
	public void showCallWithId(CallEvent event) {
		Embryo.getService(GuiCallHandler.class).onNewCall(event);
	}

	@Override
	protected Class<? extends CallActionSheetConfigDialogActivity> getCallActionSheetConfigDialogActivity() {
		return SoftphonCallActionSheetConfigDialogActivity.class;
	}

	@Override
	public void messageSendingComplete(String messageId, boolean success) {
		// Only failed sends are forwarded to the conversation screen; a success needs no UI
		// action.
		if (success)
			return;

		MessageDetailActivity activity = Activity.getLast(MessageDetailActivity.class);
		// When no live conversation screen exists, the failure is not reported anywhere.
		if (activity == null || activity.isFinishing() || activity.isDestroyed())
			return;

		activity.messageSendingComplete(messageId);
	}

	@Override
	public void alertWebCallbackComplete(String accountId, boolean success, String errorMessage) {
		if (success) {

			// On success, either WebCallbackActivity opens or a long toast confirms; shouldStart
			// decides which.
			if (WebCallbackActivity.shouldStart()) {

				Intent intent = new Intent(AndroidUtil.getApplicationContext(), WebCallbackActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				AndroidUtil.getApplicationContext().startActivity(intent);

			} else {
				ToastUtil.longToast(AndroidUtil.getResources().getString(R.string.alert_web_callback_complete));
			}

		} else {
			// A null or empty error message becomes "", so the formatted failure text never
			// contains the word "null".
			ToastUtil.longToast(AndroidUtil.getResources().getString(
					cz.dorvezo.gui.softphone.R.string.web_callback_failed,
					TextUtils.isEmpty(errorMessage) ? "" : errorMessage));
		}
	}

	@Override
	public void showLocationFetchingAlert() {
		final Context ctx = AndroidUtil.getContext();
		ctx.startActivity(new Intent(ctx, LocationAlertActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.setAction("fetching"));
	}

	@Override
	public void updateLocationFetchingAlertForNoLocationFound(boolean add) {
		final Context ctx = AndroidUtil.getContext();
		ctx.startActivity(new Intent(ctx, LocationAlertActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.setAction("not_found"));
	}

	/**
	 * Dismissal travels the same route as showing: an intent with the action "dismiss" sent to
	 * LocationAlertActivity.
	 */
	private void dismissCurrentDialog() {
		final Context ctx = AndroidUtil.getContext();
		ctx.startActivity(new Intent(ctx, LocationAlertActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.setAction("dismiss"));
	}

	@Override
	public void dismissLocationFetchingAlert() {
		dismissCurrentDialog();
	}

	@Override
	public void alertCallThroughComplete(String accountId, boolean success, String errorMessage,
			String destinationNumber) {
		if (!success) {
			// AlertDialog needs an activity context, so the most recent activity is used instead
			// of the application context.
			Activity activity = Activity.getLast();
			if (activity != null) { // If there's any activity.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.alert_call_through_failed_title);

				// The raw error text is shown only when it is non-empty and the
				// showCallthroughError preference is on; otherwise the generic message is used.
				if (TextUtils.isEmpty(errorMessage) || !GuiSoftphonePreferences.instance().showCallthroughError.get()) {
					builder.setMessage(R.string.alert_call_through_failed_message);
				} else {
					builder.setMessage(errorMessage);
				}
				builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
				builder.show();
			} else {
				LOG.warning("Callthrough failed.");
			}

			return;
		}

		// call-through needs a device able to place GSM calls (emulators are allowed)
		if (!TelecomUtil.deviceHasGSMCallsCapability(AndroidUtil.getContext()) && !Util.isEmulator()) {
			LOG.warning("Device can't call over GSM, call-through failed");
			return;
		}

		// creating the call-through contact requires the contacts permission
		Permission permission = Permissions.CONTACT;
		// The callback re-reads the granted state with checkPermission instead of using its
		// argument, and does nothing when contacts access is still missing.
		permission.request(result -> {
			if (!AndroidUtil.checkPermission(permission))
				return;

			AccountXml account = Instance.Registration.getAccount(accountId);
			if (account == null) {
				LOG.error("Invalid account %s", accountId);
				return;
			}

			// title used for call through contact
			String title = account.getString("cth_contact_title");
			if (TextUtils.isEmpty(title)) {
				title = Theme.getString("@call_through_contact");
			}

			if (title == null) {
				LOG.error("No title for call-through");
				return;
			}

			// add call-through number to contacts, but only if it is enabled in account settings
			if ("1".equals(account.getString("createCallthroughContact")))
				Util.createCallThroughContact(title, destinationNumber, errorMessage);
		});
	}

	@Override
	public void clearWebCache() {
		CookieManager cookieManager = CookieManager.getInstance();
		// The WebView exists only to call clearCache(true), which clears the app-wide WebView
		// cache including disk files; cookies are then removed and flushed to persistent storage.
		WebView webView = new WebView(AndroidUtil.getContext());
		webView.clearCache(true);
		cookieManager.removeAllCookies(null);
		cookieManager.flush();
		ToastUtil.longToast(cz.dorvezo.gui.softphone.R.string.cleared_webview_cache);
	}

	@Override
	public boolean composeMessage(MessageEvent event) {
		// Always reports false without acting on the event.
		return false;
	}
}
