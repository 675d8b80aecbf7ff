/*
 * Turns softphone events into Android notifications or toasts: incoming, ongoing, auto-answered
 * and missed calls, chat messages, voicemail counts, push alerts, generic requests and account
 * registration state. Most show methods build a Notification through NotificationFactory and hand
 * it to a NotificationEmitter, keyed by a notification Type and often by a tag made of the type
 * name plus an event or stream id. Notifications with an avatar are posted first with a
 * placeholder and posted again once the avatar bitmap has loaded. The service lifecycle sets the
 * order of setup: acquireDependencies creates the emitter and action factory,
 * onInitServicesStarted fetches the URL-command and deeplink services, onServiceStarted creates
 * the image loader and the silent sound, and onRuntimeServicesStarted subscribes to network,
 * registration, settings and voicemail changes. The Type used for each conversation's message
 * notification is kept in a map, so later cancel calls can find it by stream key.
 */
package cz.dorvezo.softphone.notification.impl;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationCompat.InboxStyle;
import androidx.core.app.Person;

import com.bumptech.glide.RequestBuilder;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.ali.sm.ServiceResolver;
import cz.dorvezo.android.commonsKt.LiveDataExtKtKt;
import cz.dorvezo.browser.service.urlcommand.UrlCommandService;
import cz.dorvezo.commons.livedata.FluentLiveData;
import cz.dorvezo.data.RingtoneItem;
import cz.dorvezo.deeplink.DeeplinkService;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.push.ActionRequest;
import cz.dorvezo.libsoftphone.data.push.NotificationPersistence;
import cz.dorvezo.libsoftphone.data.push.NotificationRequest;
import cz.dorvezo.libsoftphone.data.push.NotificationRequestPriority;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.internal.contacts.ContactsUtil;
import cz.dorvezo.libsoftphone.internal.process.ProcessImportance;
import cz.dorvezo.libsoftphone.key.IncomingCallsMode;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.notification.GuiNotificationService;
import cz.dorvezo.notification.NotificationsChannelsService;
import cz.dorvezo.provisioning.SDKListenersService;
import cz.dorvezo.ringtone.RingtoneHandler;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.NotificationActionsDispatcherActivity;
import cz.dorvezo.softphone.app.PushAlert;
import cz.dorvezo.softphone.browser.linkupmessaging.LinkupMessagingChannelIntent;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.CallUIService;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.softphone.message.data.NotificationGroup;
import cz.dorvezo.softphone.message.data.UnreadMessagesInfo;
import cz.dorvezo.softphone.notification.NotificationType;
import cz.dorvezo.softphone.notification.SoftphoneNotificationService;
import cz.dorvezo.softphone.notification.channel.ChannelIntent;
import cz.dorvezo.softphone.notification.channel.ChannelManager;
import cz.dorvezo.softphone.notification.channel.impl.SoftphoneChannelIntent;
import cz.dorvezo.softphone.notification.impl.NotificationEmitter.Type;
import cz.dorvezo.softphone.notification.impl.NotificationFactory.GroupParams;
import cz.dorvezo.softphone.notification.impl.NotificationIntentFactory.Intents;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.voicemail.VoicemailService;
import cz.dorvezo.startup.ApplicationServices;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.ApplicationUtil;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.Types;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Default implementation for {@link SoftphoneNotificationService}.
 * <p>
 * See the {@link SoftphoneNotificationService} for documentation on Interface methods.
 */
public class CommonNotificationServiceImpl extends ApplicationServices.ServiceImpl implements SoftphoneNotificationService, GuiNotificationService {

    /**
     * Extras key that buildMessageNotification reads from each action to recognise mark-read and
     * view actions when a limited message preview mode trims the action list.
     */
    public static final String ACTION_TYPE_KEY = "action_type";

    /**
     * Values stored under ACTION_TYPE_KEY. Actions without either value are dropped when
     * buildMessageNotification trims the list, and at most one action of each kind is kept.
     */
    public static final String ACTION_TYPE_READ = "mark_read";
    public static final String ACTION_TYPE_VIEW = "view";

    private static final Log LOG = new Log(CommonNotificationServiceImpl.class);

    /**
     * Passed to every NotificationFactory build call in this class. It is protected so subclasses
     * can build notifications on the same channels.
     */
    protected ChannelManager mChannelManager;
    /**
     * Created in acquireDependencies. Every show and hide call goes through it, so nothing can be
     * posted or cancelled before that step has run.
     */
    private NotificationEmitter mEmitter;
    private CallUIService mCallUIService;
    private NotificationsChannelsService mNotificationsChannelsService;
    private UrlCommandService mUrlCommandService;
    private DeeplinkService mDeeplinkService;

    /**
     * Takes effect only if called before acquireDependencies, because createNotificationEmitter
     * reads the supplier just once, at that point. A later call does not replace the emitter that
     * was already built.
     */
    public void setNotificationEmitterFactory(Supplier<NotificationEmitter> emitterFactory) {
        mEmitterFactory = emitterFactory;
    }

    /**
     * Uses the injected supplier when one is set. Otherwise it builds the default emitter, whose
     * callback maps numeric ids back to NotificationType and forwards each emitted notification to
     * the registered listeners.
     */
    private NotificationEmitter createNotificationEmitter() {
        if (mEmitterFactory != null) {
            return mEmitterFactory.get();
        }
        return NotificationEmitter.create(this, new NotificationEmitter.Callback() {
            @Override
            public NotificationEmitter.Type resolveType(int id) {
                return NotificationType.createFromId(id);
            }

            @Override
            public void onEmitted(NotificationEmitter.Type type, Notification notification) {
                // Listeners are held in a HashSet, so the order in which they are notified is not
                // defined, and a listener added twice is called only once.
                mListeners.stream().forEach(l -> l.onShown(type, notification));
            }
        });
    }

    private Supplier<NotificationEmitter> mEmitterFactory;

    /**
     * Like the emitter supplier, it only matters if set before onServiceStarted, which is where
     * createImageLoader is called.
     */
    public void setImageLoaderFactory(Supplier<ImageLoader> imageLoaderFactory) {
        mImageLoaderFactory = imageLoaderFactory;
    }

    private ImageLoader createImageLoader() {
        if (mImageLoaderFactory != null) {
            return mImageLoaderFactory.get();
        }
        return ImageLoader.create(this);
    }

    private Supplier<ImageLoader> mImageLoaderFactory;
    /**
     * Null until onServiceStarted. loadNotificationIcon dereferences it, so an avatar-bearing
     * notification shown before the service starts would throw.
     */
    private ImageLoader mImageLoader;

    /**
     * Pixel size taken from the stream icon dimension. Avatars are requested at this size, and
     * failure drawables are turned into square bitmaps of this side length.
     */
    protected int mNotificationIconSize;

    /**
     * Maps a stream key to the dynamic Type used for that conversation's notification.
     * showMessageEventNotification clears and refills it on every call, and the cancel methods
     * read it. It is a plain HashMap with no synchronisation, so all callers are expected to use
     * one thread.
     */
    private final HashMap<String, NotificationEmitter.Type> mMessageNotificationGroupsTypes = new HashMap<>();
    private final Set<NotificationListener> mListeners = new HashSet<>();
    private NotificationActionFactory mNotificationActionFactory;
    /**
     * URI of a silent bundled sound, set in onServiceStarted. The on-hold notification uses it as
     * its sound.
     */
    private Uri mDummySound;

    @Override
    public void acquireDependencies(ServiceResolver<ApplicationServices.Service> services) {
        super.acquireDependencies(services);

        mChannelManager = services.getService(ChannelManager.class);
        mNotificationsChannelsService = services.getService(NotificationsChannelsService.class);
        mCallUIService = services.getService(CallUIService.class);
        // The emitter and action factory are built here, before onServiceStarted uses the emitter
        // to hide stale notifications. The action factory is built after the CallUIService lookup
        // because it takes that service.
        mEmitter = createNotificationEmitter();
        mNotificationActionFactory = new NotificationActionFactory(mCallUIService);
    }

    @Override
    protected void onInitServicesStarted(ServiceResolver<ApplicationServices.Service> services) {
        super.onInitServicesStarted(services);
        // These two services are fetched only here. showNotificationRequestAsNotification
        // dereferences the URL command service and showMissedCallsNotification the deeplink
        // service, so neither method may run before the init services have started.
        mUrlCommandService = services.getService(UrlCommandService.class);
        mDeeplinkService = services.getService(DeeplinkService.class);
    }


    @Override
    protected void onRuntimeServicesStarted(ServiceResolver<ApplicationServices.Service> services) {
        // Refreshes the messaging channels (Android O and later only) and posts the status
        // notification once before any listener is registered. This keeps the status current even
        // if no change event ever arrives.
        updateNotificationChannel();
        updateStatusNotification();

        SDKListenersService listenersService = services.getService(SDKListenersService.class);
        // monitor network changes
        disposeWhenStopped(listenersService.register((Listeners.OnNetworkChangeDetected) (network) -> {
            updateStatusNotification();
        }));

        disposeWhenStopped(listenersService.register((Listeners.OnRegistrationStateChanged) (prefix, state) -> {
            updateStatusNotification();
        }));

        disposeWhenStopped(listenersService.register((Listeners.OnSettingsChanged) (() -> {
            updateStatusNotification();
        })));

        VoicemailService voicemailService = services.getService(VoicemailService.class);
        // Reduces the voicemail map to the records that have pending messages.
        // distinctUntilChanged drops emissions whose filtered list equals the previous one, so
        // updateVoicemailNotification runs only when that list actually changes, and the observer
        // is disposed on stop.
        disposeWhenStopped(LiveDataExtKtKt.observeForeverDisposing(FluentLiveData.of(voicemailService.observeVoicemails())
                .map(map -> map.values().stream().filter(VoicemailService.VoicemailRecord::getHasPendingMessages).toList())
                .distinctUntilChanged()
                .get(), this::updateVoicemailNotification));
    }

    @Override
    public void onServiceStarted() {
        // Locale.ROOT keeps the formatting independent of the device language. The URI names the
        // empty.wav resource of this app's own package.
        mDummySound = Uri.parse(String.format(Locale.ROOT, "android.resource://%s/empty.wav", getPackageName()));

        // Removes notifications left over from an earlier run, except those the emitter treats as
        // persistent, such as the status channel registered below.
        mEmitter.hideAllNonPersistent();

        // create a persistent notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from Android O, so the status channel is marked
            // persistent and the app's channels are registered only on those versions.
            mChannelManager.addPersistentChannel(NotificationFactory.STATUS_CHANNEL_ID);
            mNotificationsChannelsService.registerNotificationChannels();
        }

        mImageLoader = createImageLoader();
        // The icon size is read after the loader is created; both must be set before the first
        // avatar load.
        mNotificationIconSize = AndroidUtil.getDimension(R.dimen.dimen_stream_icon);
    }

    @Override
    public void addListener(NotificationListener l) {
        mListeners.add(l);
    }

    @Override
    public void removeListener(NotificationListener l) {
        mListeners.remove(l);
    }

    @Override
    public void showNotificationRequest(NotificationRequest notificationRequest) {
        // A null request throws NullPointerException whose message names the parameter.
        Objects.requireNonNull(notificationRequest, "notificationRequest");

        // Only Persistent requests become system notifications. Every other persistence value is
        // shown as a long toast that disappears on its own.
        if (notificationRequest.getPersistence() == NotificationPersistence.Persistent) {
            showNotificationRequestAsNotification(notificationRequest);
        } else {
            showNotificationRequestAsToast(notificationRequest);
        }
    }

    /**
     * Joins the title, subtitle and message into one toast text. Title "Alarm", subtitle "Zone 2"
     * and message "Door open" give "Alarm (Zone 2)", then CRLF, then "Door open". A subtitle with
     * no title is not bracketed, and when all three are absent nothing is shown.
     */
    private void showNotificationRequestAsToast(NotificationRequest notificationRequest) {
        String title = notificationRequest.getTitle().orElse(null);
        String subTitle = notificationRequest.getSubTitle().orElse(null);
        String message = notificationRequest.getMessage().orElse(null);

        StringBuilder sb = new StringBuilder();
        if (title != null) {
            sb.append(title);
        }

        if (subTitle != null) {
            if (sb.length() > 0) {
                sb.append(" (").append(subTitle).append(")");
            } else {
                sb.append(subTitle);
            }
        }

        if (message != null) {
            if (sb.length() > 0) {
                sb.append("\r\n");
            }
            sb.append(message);
        }

        String formattedMessage = sb.toString();
        if (formattedMessage.isEmpty()) {
            return;
        }

        ToastUtil.longToast(formattedMessage);
    }

    private void showNotificationRequestAsNotification(NotificationRequest notificationRequest) {
        // The content intent is the action's app path turned into a smart-link command intent. A
        // request with no action gets no content intent, and the other two Intents slots are
        // always null here.
        Intents notificationIntents = new Intents(
                notificationRequest.getAction()
                        .map(ActionRequest::getAppPath)
                        .map(mUrlCommandService::createCommandURIIntentForSmartLink)
                        .orElse(null),
                null,
                null
        );

        boolean isHighPriority = notificationRequest.getPriority() == NotificationRequestPriority.High;
        int priority = isHighPriority ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT;
        // Before Android O the sound is set on each notification from the default account's text
        // tone. From O onward the channel supplies the sound, so null is passed.
        Uri tone = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? getMessageNotificationTone() : null;
        // High-priority requests go to the high-priority messaging channel and get PRIORITY_HIGH
        // as the heads-up argument. All others use the normal message channel.
        LinkupMessagingChannelIntent channelIntent = isHighPriority
                ? LinkupMessagingChannelIntent.HighPriorityMessage
                : LinkupMessagingChannelIntent.Message;
        final NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        // The big-text style carries the full message only when the request has one; otherwise the
        // style stays empty.
        notificationRequest.getMessage().ifPresent(style::bigText);
        final Notification notification = NotificationFactory.buildNotificationFromArgumentList(
                mChannelManager,
                notificationIntents,
                notificationRequest.getTitle().orElse(null),
                notificationRequest.getMessage().orElse(null),
                null,
                style,
                null,
                NotificationCompat.PRIORITY_DEFAULT,
                tone,
                null,
                cz.dorvezo.gui.R.mipmap.icon,
                false,
                true,
                priority,
                null,
                channelIntent,
                -1,
                null,
                null,
                null
        );

        // The request's id, or a new random UUID when it has none, becomes a dynamic type.
        // Requests that share an id therefore replace each other, while each request without an id
        // gets a notification of its own.
        Type notificationType = notificationRequest.getId()
                .or(() -> Optional.of(UUID.randomUUID().toString()))
                .map(NotificationType::createDynamic)
                .orElse(NotificationType.MessageGeneral);

        showNotificationType(notificationType, notification);
    }

    @Override
    public void showGenericNotificationPointingHome(Context context, NotificationEmitter.Type notificationType, String title, String message) {
        showNotificationPointingToHomeActivity(
                title, message, notificationType,
                SoftphoneChannelIntent.Info, null,
                (new NotificationCompat.BigTextStyle()).bigText(message));
    }

    @Override
    public void showRingingCallNotification(CallEvent event) {
        // Ignores events that are not in the IncomingRinging state, for example a call that was
        // answered or ended before this method ran.
        if (Instance.Calls.getState(event) != Call.State.IncomingRinging) {
            return;
        }
        Context context = AndroidUtil.getContext();
        String message;
        boolean video = Instance.Calls.offersIncomingVideo(event);
        String diversionHeader = event.getAttribute("Diversion");

        // The base text depends on whether video is offered. A non-empty Diversion header is
        // appended through the bullet format; if there is none, a non-empty account hint is
        // appended instead. At most one of the two is ever added.
        message = AndroidUtil.getResources().getString(video ? R.string.notification_call_incoming_video : R.string.notification_call_incoming);
        if (!TextUtils.isEmpty(diversionHeader)) {
            message = AndroidUtil.getResources().getString(R.string.notification_bullet, message, diversionHeader);
        } else if (!event.getAccountHint().isEmpty()) {
            message = AndroidUtil.getResources().getString(R.string.notification_bullet, message, event.getAccountHint());
        }

        long callEventId = event.getEventId();
        // The remote user is required. A null value throws NullPointerException before anything is
        // posted.
        RemoteUser remoteUser = Objects.requireNonNull(event.getRemoteUser());
        StreamParty streamParty = remoteUser.toStreamParty();
        String linkedAccountId = streamParty.getCurrentTransportUri();
        Bundle extras = new Bundle();
        extras.putLong(CallActivity.EXTRA_EVENT_ID, callEventId);
        // Request code 0 together with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and
        // replaces its extras. Android 12 and later require an explicit mutability flag, which
        // FLAG_IMMUTABLE provides.
        PendingIntent fullScreenIntent = PendingIntent.getActivity(
                context,
                0,
                mCallUIService.getCommonIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The content intent opens CallActivity with the event id in its extras, so the screen can
        // bind to this call.
        Intents notificationIntents = new Intents(NotificationIntentFactory.getIntentForActivity(context, CallActivity.class, Intent.ACTION_MAIN)
                .putExtras(extras), fullScreenIntent, null);

        AvatarDrawable placeholder = AvatarDrawable.getDefaultImage(streamParty.displayName, linkedAccountId);

        // Tag built from the CallIncoming type and the event id. For event id 42 it is the type's
        // display name followed by "_42", so two calls ringing at once get separate notifications.
        String notificationTag = buildNotificationTag(NotificationType.CallIncoming, String.valueOf(event.getEventId()));

        String remoteUserId = null;
        // Only address-book contacts give the Person a lookup URI. Contacts from other sources
        // leave the URI null.
        if (streamParty.contactId != null && streamParty.contactId.source == ContactSource.ADDRESS_BOOK) {
            remoteUserId = ContactsUtil.getLookupUri(streamParty.contactId.id);
        }

        // The name falls back from display name to transport URI and finally to the literal
        // "Unknown", so the Person never gets an empty name.
        CharSequence name = remoteUser.getDisplayName();
        if (name == null || TextUtils.isEmpty(name)) {
            name = remoteUser.getTransportUri();
        }
        if (name == null || TextUtils.isEmpty(name)) {
            name = "Unknown";
        }

        Person remoteUserPerson = new Person.Builder()
                .setName(name.toString())
                .setUri(remoteUserId)
                .setKey(remoteUser.getTransportUri())
                .setImportant(true)
                .build();

        // For video offers, the primary answer action answers with video and a second action
        // answers with audio only. Audio calls get only the plain answer action and no extra
        // button.
        NotificationCompat.Action answerAction = video ? mNotificationActionFactory.createAnswerVideoAction(context, callEventId) : mNotificationActionFactory.createAnswerAction(context, callEventId);
        NotificationCompat.Action answerAsAudioAction = video ? mNotificationActionFactory.createAnswerNoVideoAction(context, callEventId) : null;

        // CallStyle.forIncomingCall needs non-null decline and answer PendingIntents.
        // requireNonNull fails at once if the action factory returns an action without an intent.
        NotificationCompat.CallStyle notificationCompatCallStyle = NotificationCompat.CallStyle
                .forIncomingCall(remoteUserPerson, Objects.requireNonNull(mNotificationActionFactory.createDismissAction(context, callEventId).getActionIntent()), Objects.requireNonNull(answerAction.getActionIntent()))
                .setIsVideo(video);

        List<NotificationCompat.Action> actions = new ArrayList<>();
        if (answerAsAudioAction != null) {
            actions.add(answerAsAudioAction);
        }

        // The arguments follow buildMessageNotification's parameter order: the full-screen-intent
        // and auto-cancel flags are true, heads-up is PRIORITY_HIGH, the category is call, the
        // channel is the incoming-call channel, and the event timestamp is used as the time.
        Notification notification = NotificationFactory.buildNotificationFromArgumentList(
                mChannelManager,
                notificationIntents,
                NotificationIntentFactory.getCallNotificationTitle(event),
                message,
                message,
                notificationCompatCallStyle,
                actions,
                NotificationCompat.PRIORITY_DEFAULT,
                null,
                null,
                R.drawable.ic_notification_call,
                true,
                true,
                NotificationCompat.PRIORITY_HIGH,
                NotificationCompat.CATEGORY_CALL,
                SoftphoneChannelIntent.CallIncoming,
                -1,
                null,
                remoteUserPerson,
                event.getTimestamp().toInstant()
        );
        // Posted first with a placeholder avatar. The contact avatar replaces it later, but only
        // if the notification is still shown under this tag.
        showNotificationType(
                notificationTag,
                NotificationType.CallIncoming,
                notification,
                new NotificationIcon(streamParty, placeholder)
        );
    }

    @Override
    public void showCallInProgressNotification(CallEvent callEvent, Call.State callState) {
        Context context = AndroidUtil.getContext();
        int icon = R.drawable.ic_notification_call;
        Type type = NotificationType.CallInProgress;

        String message;
        RemoteUser remoteUser = callEvent.getRemoteUser();
        StreamParty streamParty = remoteUser.toStreamParty();
        String linkedAccountId = streamParty.getCurrentTransportUri();
        boolean ringing = false;
        Bundle extras = new Bundle();
        ChannelIntent channelIntent = SoftphoneChannelIntent.CallInProgress;

        final String diversionHeader = callEvent.getAttribute("Diversion");
        // Text is chosen per state. Trying appends a Diversion header only if the account has
        // account-level diversion display enabled, while Established and IncomingRinging append it
        // whenever it is present; each falls back to the account hint. Any other state returns
        // without posting, so an existing notification stays unchanged.
        switch (callState) {
            case Trying:
                message = context.getString(R.string.outgoing_call);
                if (!TextUtils.isEmpty(diversionHeader) && AccountUtil.isAccountLevelDiversionHeaderEnabled(callEvent.getAccountId())) {
                    message = AndroidUtil.getResources().getString(R.string.notification_bullet, message, diversionHeader);
                } else if (!callEvent.getAccountHint().isEmpty()) {
                    message = AndroidUtil.getResources().getString(R.string.notification_bullet, message, callEvent.getAccountHint());
                }
                break;
            case Established:
                message = context.getString(R.string.notification_call_progress);
                if (!TextUtils.isEmpty(diversionHeader)) {
                    message = AndroidUtil.getResources().getString(R.string.notification_bullet, message, diversionHeader);
                } else if (!callEvent.getAccountHint().isEmpty()) {
                    message = AndroidUtil.getResources().getString(R.string.notification_bullet, message, callEvent.getAccountHint());
                }
                break;
            case IncomingRinging:
                message = AndroidUtil.getResources().getString(Instance.Calls.offersIncomingVideo(callEvent) ? R.string.notification_call_incoming_video : R.string.notification_call_incoming);
                if (!TextUtils.isEmpty(diversionHeader)) {
                    message = AndroidUtil.getResources().getString(R.string.notification_bullet, message, diversionHeader);
                } else if (!callEvent.getAccountHint().isEmpty()) {
                    message = AndroidUtil.getResources().getString(R.string.notification_bullet, message, callEvent.getAccountHint());
                }
                // Only the ringing state puts the event id into the content intent and sets
                // ringing.
                extras.putLong(CallActivity.EXTRA_EVENT_ID, callEvent.getEventId());
                ringing = true;
                break;
            default:
                return;
        }
        String title = NotificationIntentFactory.getCallNotificationTitle(callEvent);

        // A ringing call gets the incoming-call style with answer and decline. Every other state
        // gets the ongoing-call style with a hang-up intent.
        boolean incomingCallStyle = callState == Call.State.IncomingRinging;
        boolean video = Instance.Calls.offersIncomingVideo(callEvent);
        // The tag is based on CallInProgress and the event id, so each state change of one call is
        // posted under the same tag.
        String notificationTag = buildNotificationTag(type, String.valueOf(callEvent.getEventId()));
        // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent before creating a new
        // one, so intents held by earlier notifications stop working.
        final int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent fullScreenIntent = PendingIntent.getActivity(
                context,
                0,
                mCallUIService.getCommonIntent(),
                flags);

        Intents notificationIntents = new Intents(NotificationIntentFactory.getIntentForActivity(context, CallActivity.class, Intent.ACTION_MAIN)
                .putExtras(extras), fullScreenIntent, null);

        AvatarDrawable placeholder = AvatarDrawable.getDefaultImage(streamParty.displayName, linkedAccountId);

        String remoteUserId = null;
        if (streamParty.contactId != null && streamParty.contactId.source == ContactSource.ADDRESS_BOOK) {
            remoteUserId = ContactsUtil.getLookupUri(streamParty.contactId.id);
        }

        // The title falls back from display name to transport URI, as the ringing notification does.
        Person remoteUserPerson = new Person.Builder()
                .setName(TextUtils.isEmpty(title) ? "Unknown" : title)
                .setUri(remoteUserId)
                .setKey(remoteUser.getTransportUri())
                .setImportant(true)
                .build();

        NotificationCompat.CallStyle notificationCompatCallStyle;
        List<NotificationCompat.Action> actions = new ArrayList<>();
        if (incomingCallStyle) {
            NotificationCompat.Action answerAction = video ? mNotificationActionFactory.createAnswerVideoAction(context, callEvent.getEventId()) : mNotificationActionFactory.createAnswerAction(context, callEvent.getEventId());
            NotificationCompat.Action answerAsAudioAction = video ? mNotificationActionFactory.createAnswerNoVideoAction(context, callEvent.getEventId()) : null;

            notificationCompatCallStyle = NotificationCompat.CallStyle.forIncomingCall(remoteUserPerson, Objects.requireNonNull(mNotificationActionFactory.createDismissAction(context, callEvent.getEventId()).getActionIntent()), Objects.requireNonNull(answerAction.getActionIntent()))
                    .setIsVideo(video);
            if (answerAsAudioAction != null) {
                actions.add(answerAsAudioAction);
            }
        } else {
            NotificationCompat.Action hangupAction = mNotificationActionFactory.createHangupAction(context, callEvent.getEventId());
            notificationCompatCallStyle = NotificationCompat.CallStyle.forOngoingCall(remoteUserPerson, Objects.requireNonNull(hangupAction.getActionIntent()))
                    .setIsVideo(video);
        }

        // ringing goes in the auto-cancel position of the argument order, so only the ringing
        // variant is auto-cancelled. The full-screen flag is true for every state, and heads-up
        // stays at default priority.
        Notification notification = NotificationFactory.buildNotificationFromArgumentList(
                mChannelManager,
                notificationIntents,
                title,
                message,
                message,
                notificationCompatCallStyle,
                actions,
                NotificationCompat.PRIORITY_DEFAULT,
                null,
                null,
                icon,
                true,
                ringing,
                NotificationCompat.PRIORITY_DEFAULT,
                NotificationCompat.CATEGORY_CALL,
                channelIntent,
                -1,
                null,
                remoteUserPerson,
                callEvent.getTimestamp().toInstant()
        );
        showNotificationType(
                notificationTag,
                type,
                notification,
                new NotificationIcon(streamParty, placeholder)
        );
    }

    @Override
    public void showCallAutoAnsweredNotification(CallEvent callEvent) {
        Context context = AndroidUtil.getContext();
        RemoteUser remoteUser = Objects.requireNonNull(callEvent.getRemoteUser());
        StreamParty streamParty = remoteUser.toStreamParty();
        int icon = R.drawable.ic_notification_call;
        String title = NotificationIntentFactory.getCallNotificationTitle(callEvent);
        // The message embeds the remote party's display name. The same text is used for the
        // notification and for the toast shown below.
        String message = context.getString(R.string.incoming_call_auto_answered, streamParty.displayName);

        final int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent fullScreenIntent = PendingIntent.getActivity(
                context,
                0,
                mCallUIService.getCommonIntent(),
                flags);

        Intents notificationIntents = new Intents(NotificationIntentFactory.getIntentForActivity(context, CallActivity.class, Intent.ACTION_MAIN), fullScreenIntent, null);
        AvatarDrawable placeholder = AvatarDrawable.getDefaultImage(streamParty.displayName, streamParty.getCurrentTransportUri());

        String remoteUserId = null;
        if (streamParty.contactId != null && streamParty.contactId.source == ContactSource.ADDRESS_BOOK) {
            remoteUserId = ContactsUtil.getLookupUri(streamParty.contactId.id);
        }
        // The title falls back from display name to transport URI, as the ringing notification does.
        Person remoteUserPerson = new Person.Builder()
                .setName(TextUtils.isEmpty(title) ? "Unknown" : title)
                .setUri(remoteUserId)
                .setKey(remoteUser.getTransportUri())
                .setImportant(true)
                .build();
        boolean video = Instance.Calls.offersIncomingVideo(callEvent);
        NotificationCompat.Action hangupAction = mNotificationActionFactory.createHangupAction(context, callEvent.getEventId());

        // One tag per auto-answered event id, under the CallIncomingAutoAnswered type.
        String notificationTag = buildNotificationTag(NotificationType.CallIncomingAutoAnswered, String.valueOf(callEvent.getEventId()));

        NotificationCompat.CallStyle notificationCompatCallStyle = NotificationCompat.CallStyle
                .forOngoingCall(remoteUserPerson, Objects.requireNonNull(hangupAction.getActionIntent()))
                .setIsVideo(video);

        // No extra actions: the ongoing-call style already carries the hang-up intent. The
        // full-screen flag is false, and the call is posted on the incoming-call channel with high
        // heads-up priority.
        Notification notification = NotificationFactory.buildNotificationFromArgumentList(
                mChannelManager,
                notificationIntents,
                title,
                message,
                message,
                notificationCompatCallStyle,
                null,
                NotificationCompat.PRIORITY_DEFAULT,
                null,
                null,
                icon,
                false,
                true,
                NotificationCompat.PRIORITY_HIGH,
                null,
                SoftphoneChannelIntent.CallIncoming,
                -1,
                null,
                remoteUserPerson,
                callEvent.getTimestamp().toInstant()
        );
        showNotificationType(
                notificationTag,
                NotificationType.CallIncomingAutoAnswered,
                notification,
                new NotificationIcon(streamParty, placeholder)
        );

        // When the process is at least in the foreground, the call screen is launched at once.
        // When the send completes, the notification is cancelled and the same message is shown as
        // a short toast. In the background the notification simply stays, and a cancelled
        // PendingIntent is ignored.
        try {
            if (ProcessImportance.getCurrent().isAtLeast(ProcessImportance.Foreground)) {
                fullScreenIntent.send(0, (pendingIntent, intent, resultCode, resultData, resultExtras) -> {
                    cancelNotificationType(NotificationType.CallIncomingAutoAnswered);
                    ToastUtil.shortToast(message);
                }, null);
            }
        } catch (PendingIntent.CanceledException e) {
            // the pending intent was cancelled, nothing to do
        }
    }

    @Override
    public void showMissedCallsNotification(Context context, List<CallEvent> callEvents) {
        // An empty list posts nothing, not even the group summary.
        if (callEvents.isEmpty()) {
            return;
        }
        final Type summaryNotificationType = NotificationType.MissedCall;
        Intents missedCallIntent = new Intents(
                NotificationIntentFactory.getIntentForActivity(context, HomeActivity.class, HomeActivity.ACTION_MISSED_CALL),
                null,
                mNotificationActionFactory.createReadMissedCallIntent(context, null, summaryNotificationType)
        );
        ChannelIntent channelIntent = SoftphoneChannelIntent.CallMissed;

        // Summary notification of the missed calls group
        final GroupParams summaryGroupParams = new GroupParams(MISSED_CALLS_GROUP_NAME, null, true);
        final InboxStyle missedCallsSummaryStyle = new InboxStyle();
        final Notification missedCallsSummaryNotification = NotificationFactory.buildNotificationFromArgumentList(
                mChannelManager,
                missedCallIntent,
                ApplicationUtil.getApplicationName(this),
                null,
                ApplicationUtil.getApplicationName(this),
                missedCallsSummaryStyle,
                null,
                -1,
                null,
                null,
                R.drawable.ic_notification_call_missed,
                false, true,
                NotificationCompat.PRIORITY_DEFAULT,
                null,
                channelIntent,
                -1,
                summaryGroupParams,
                null,
                null
        );
        // The summary is posted under the fixed MissedCall type before any child notification of
        // the group.
        showNotificationType(summaryNotificationType, missedCallsSummaryNotification);

        // Individual call notifications
        callEvents.stream().forEach(callEvent -> {
            String from = MessageUtil.getEventAddress(callEvent);
            // The transport URI is required; null throws. It seeds the placeholder avatar and is
            // the target of the call-back deeplink.
            String linkedAccountId = Objects.requireNonNull(Objects.requireNonNull(callEvent.getRemoteUser()).getTransportUri());
            String message = context.getString(R.string.missed_call);

            StreamParty streamParty = callEvent.getRemoteUser().toStreamParty();

            // Each call gets a dynamic type and a tag from its event id. Event 42 gives a type
            // created from "42" and a tag of that type's display name plus "_42".
            final Type callNotificationType = NotificationType.createDynamic(String.valueOf(callEvent.getEventId()));
            final String tag = buildNotificationTag(callNotificationType, String.valueOf(callEvent.getEventId()));

            final String accountId = Objects.requireNonNull(callEvent.getAccountId());

            // Each child gets its own read-missed-call intent carrying the account id and the
            // call's own type. The summary uses a null account and the summary type instead.
            Intents notificationIntents = new Intents(
                    NotificationIntentFactory.getIntentForActivity(context, HomeActivity.class, HomeActivity.ACTION_MISSED_CALL),
                    null,
                    mNotificationActionFactory.createReadMissedCallIntent(
                            context,
                            accountId,
                            callNotificationType
                    )
            );

            // A child of the missed-calls group, with the timestamp value as a string as its
            // second parameter and false for the summary flag.
            final GroupParams groupParams = new GroupParams(
                    MISSED_CALLS_GROUP_NAME,
                    String.valueOf(callEvent.getTimestamp().value),
                    false
            );

            final List<NotificationCompat.Action> actions = new ArrayList<>();
            // Call-back action: a voice-call deeplink to the caller's transport URI, sent through
            // the dispatcher activity. NEW_TASK is needed because it starts an activity from
            // outside any activity task.
            actions.add(
                    mNotificationActionFactory.createReadMissedCallAction(
                            context,
                            context.getString(R.string.call_back),
                            accountId,
                            callNotificationType,
                            new NotificationActionsDispatcherActivity.ActionIntent.ActivityIntent(
                                    mDeeplinkService.getCallDeeplinkIntent(Uri.parse(linkedAccountId), DialAction.VOICE_CALL)
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                    )
            );

            // add message option if messaging is supported
            if (MessageUtil.isReadyForMessaging()) {
                actions.add(
                        mNotificationActionFactory.createReadMissedCallAction(
                                context,
                                context.getString(R.string.send_message),
                                accountId,
                                callNotificationType,
                                new NotificationActionsDispatcherActivity.ActionIntent.ActivityIntent(
                                        NotificationIntentFactory.getConversationIntent(context, callEvent)
                                )
                        )
                );
            }

            // The placeholder avatar is seeded with the formatted address and the transport URI.
            AvatarDrawable placeholder = AvatarDrawable.getDefaultImage(from, linkedAccountId);
            final Notification notification = NotificationFactory.buildNotificationFromArgumentList(
                    mChannelManager,
                    notificationIntents,
                    from,
                    message,
                    ApplicationUtil.getApplicationName(this),
                    null,
                    actions,
                    -1,
                    null,
                    null,
                    R.drawable.ic_notification_call_missed,
                    false,
                    true,
                    NotificationCompat.PRIORITY_DEFAULT,
                    null,
                    channelIntent,
                    -1,
                    groupParams,
                    null,
                    callEvent.getTimestamp().toInstant()
            );
            showNotificationType(
                    tag,
                    callNotificationType,
                    notification,
                    new NotificationIcon(streamParty, placeholder)
            );
        });
    }

    @Override
    public void showMessageEventNotification(MessageEvent msgEvent, UnreadMessagesInfo unreadMessagesInfo, Type notificationType) {
        // don't create any notification if "notify" attribute for stream is set to false.
        if (!Types.toBool(msgEvent.getStream().getAttribute("notify"), true)) {
            return;
        }

        Context context = AndroidUtil.getContext();
        // Preview mode is read for the event's account. buildMessageNotification switches on it,
        // and the value "none" also moves notifications to the MessageGeneral type below.
        String messagePreview = AccountUtil.getMessagePreviewMode(msgEvent.getAccountId());
        InboxStyle summaryStyle = new InboxStyle();
        StreamParty streamParty = msgEvent.getRemoteUser(0).toStreamParty();
        boolean sameConversation = true;
        String title;
        String text;

        // Several conversations: the app name is the title, and the text counts unread messages
        // and conversations, for example 5 and 2. A single conversation: the chat name is the
        // title, and the text is the plural form for the unread count, for example 3.
        if (unreadMessagesInfo.getConversationCount() > 1) {
            sameConversation = false;
            title = ApplicationUtil.getApplicationName();
            text = AndroidUtil.getResources().getString(R.string.lbl_msg_conversation,
                    unreadMessagesInfo.getUnreadMessageList().size(),
                    unreadMessagesInfo.getConversationCount());
        } else {
            title = MessageUtil.getChatName(msgEvent.getStream());
            text = AndroidUtil.getResources().getQuantityString(R.plurals.unread_messages_count,
                    unreadMessagesInfo.getUnreadMessageList().size(),
                    unreadMessagesInfo.getUnreadMessageList().size());
        }

        Intent conversationIntent = NotificationIntentFactory.getConversationIntent(context, unreadMessagesInfo.isOnlyOneConversationUnread());
        ArrayList<NotificationCompat.Action> actions = new ArrayList<>();
        int priority = NotificationCompat.PRIORITY_DEFAULT;
        // MessageAutoHide gets default priority and no summary actions. Every other type gets high
        // priority, a mark-read action over the stream keys of all unread messages (repeats
        // included), and then either a reply action for one conversation or a view action for
        // several.
        if (notificationType != NotificationType.MessageAutoHide) {
            priority = NotificationCompat.PRIORITY_HIGH;
            ArrayList<String> streamKeys = new ArrayList<>();
            for (MessageEvent message : unreadMessagesInfo.getUnreadMessageList()) {
                streamKeys.add(message.getStreamKey());
            }

            actions.add(mNotificationActionFactory.createMarkReadAction(context, streamKeys, notificationType));
            if (unreadMessagesInfo.isOnlyOneConversationUnread()) {
                // The streamKey extra lets the reply or open target go to that single
                // conversation.
                conversationIntent.putExtra("streamKey", msgEvent.getStreamKey());
                actions.add(mNotificationActionFactory.createReplyAction(
                        context,
                        conversationIntent,
                        msgEvent.getStreamKey(),
                        notificationType
                ));
            } else {
                actions.add(mNotificationActionFactory.createMessageViewAction(conversationIntent));
            }
        }

        boolean vibrate = Types.toBool(msgEvent.getStream().getAttribute("vibrate"), true);

        // LinkedHashMap keeps conversations in the order of their first unread message, which is
        // also the order in which their notifications are posted.
        LinkedHashMap<String, NotificationGroup> notificationGroupList = new LinkedHashMap<>();

        List<MessageEvent> unreadMessageList = unreadMessagesInfo.getUnreadMessageList();
        for (MessageEvent message : unreadMessageList) {
            // attachments of the message, null when it has none
            var attachmentInfo = message.getAttachmentCount() > 0
                    ? IntStream.range(0, message.getAttachmentCount())
                            .mapToObj(message::getAttachmentAt)
                            .collect(Collectors.toCollection(ArrayList::new))
                    : null;

            String msgText = MessageUtil.getAbbreviatedMessage(message, false);
            String key = message.getStreamKey();

            // Multi-line content is requested whenever more than one message is unread in total,
            // counted across all conversations.
            boolean stackContent = unreadMessageList.size() > 1;

            String streamName = MessageUtil.getChatName(message.getStream());

            InboxStyle notificationGroupStyle;
            // notification group format
            if (!notificationGroupList.containsKey(key)) {
                StreamParty notificationGroupStreamParty = message.getRemoteUser(0).toStreamParty();
                notificationGroupStyle = new InboxStyle();
                String firstMessage = NotificationFactory.buildContentStringForMessage(msgText, attachmentInfo, true).get(0);
                NotificationGroup notificationGroup = new NotificationGroup(notificationGroupStyle, message.getTimestamp(), streamName, firstMessage, key, notificationGroupStreamParty);
                notificationGroupList.put(key, notificationGroup);
            } else {
                NotificationGroup notificationGroup = notificationGroupList.get(key);
                notificationGroup.incrementCount();
                notificationGroupStyle = notificationGroup.getStyle();
            }
            // Every message, the first one included, adds all of its lines to its conversation's
            // inbox style.
            for (String messageLine : NotificationFactory.buildContentStringForMessage(msgText, attachmentInfo, stackContent)) {
                notificationGroupStyle.addLine(messageLine);
            }

            String summaryMessage;
            // Summary lines use the same abbreviation but pass !sameConversation as its second
            // flag, so they are formatted differently once several conversations are unread.
            summaryMessage = MessageUtil.getAbbreviatedMessage(message, !sameConversation);
            for (String messageLine : NotificationFactory.buildContentStringForMessage(summaryMessage, attachmentInfo, stackContent)) {
                summaryStyle.addLine(messageLine);
            }
        }

        // one notification per conversation
        mMessageNotificationGroupsTypes.clear();
        // The map was just cleared, so a conversation missing from this update loses its entry,
        // and cancelMessageNotification can no longer find its type.
        for (Map.Entry<String, NotificationGroup> entry : notificationGroupList.entrySet()) {
            NotificationGroup msgEventGroup = entry.getValue();
            Type currentNotificationType = NotificationType.createDynamic(msgEventGroup.getStreamKey());
            mMessageNotificationGroupsTypes.put(msgEventGroup.getStreamKey(), currentNotificationType);

            ArrayList<NotificationCompat.Action> currentActions = new ArrayList<>();
            Intents intents = new Intents(NotificationIntentFactory.getConversationIntent(context, msgEventGroup), null, null);

            ArrayList<String> streamKeys = new ArrayList<>();
            streamKeys.add(msgEventGroup.getStreamKey());

            // Each conversation always gets mark-read for its own stream key and reply, even for
            // MessageAutoHide, unlike the summary's actions.
            currentActions.add(mNotificationActionFactory.createMarkReadAction(context, streamKeys, currentNotificationType));
            currentActions.add(mNotificationActionFactory.createReplyAction(
                    context,
                    intents.contentIntent,
                    msgEventGroup.getStreamKey(),
                    currentNotificationType
            ));

            GroupParams groupParams = new GroupParams(
                    MESSAGE_GROUP_NAME,
                    null,
                    false);

            // With preview "none" the conversation is posted under MessageGeneral, with the tag
            // still suffixed by the stream key, while the map keeps the dynamic type.
            if ("none".equals(messagePreview)) {
                currentNotificationType = NotificationType.MessageGeneral;
            }
            String tag = buildNotificationTag(currentNotificationType, msgEventGroup.getStreamKey());

            StreamParty remoteStreamParty = msgEventGroup.getStreamParty();
            AvatarDrawable placeholder = AvatarDrawable
                    .getDefaultImage(remoteStreamParty.displayName, remoteStreamParty.getCurrentTransportUri());

            String remoteUserId = null;
            if (remoteStreamParty.contactId != null && remoteStreamParty.contactId.source == ContactSource.ADDRESS_BOOK) {
                remoteUserId = ContactsUtil.getLookupUri(remoteStreamParty.contactId.id);
            }
            Person remoteUserPerson = new Person.Builder()
                    .setName(remoteStreamParty.displayName)
                    .setUri(remoteUserId)
                    .setKey(remoteStreamParty.getCurrentTransportUri())
                    .setImportant(true)
                    .build();

            // Uses the same priority as the summary; each conversation is a non-summary member of
            // the message group.
            Notification notification = buildMessageNotification(
                    messagePreview,
                    intents,
                    msgEventGroup.getTitle(),
                    msgEventGroup.getText(),
                    msgEventGroup.getText(),
                    msgEventGroup.getStyle(),
                    currentActions,
                    -1,
                    null,
                    null,
                    R.drawable.ic_notification_message,
                    false,
                    true,
                    priority,
                    NotificationCompat.CATEGORY_MESSAGE,
                    SoftphoneChannelIntent.Message,
                    -1,
                    groupParams,
                    remoteUserPerson,
                    msgEventGroup.getTimestamp().toInstant()
            );
            showNotificationType(
                    tag,
                    currentNotificationType,
                    notification,
                    new NotificationIcon(remoteStreamParty, placeholder)
            );
        }

        // With only one conversation unread, the per-conversation notification posted above is the
        // only one, and no summary is built.
        if (unreadMessagesInfo.isOnlyOneConversationUnread()) {
            // don't create summary notification if there is only one conversation unread
            return;
        }

        summaryStyle.setSummaryText(text);
        Uri notificationUri = null;

        // The stream's "notification" attribute sets the summary sound only before Android O; from
        // O onward the channel's sound applies.
        String notificationTone = Types.toString(msgEvent.getStream().getAttribute("notification"));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && notificationTone != null) {
            notificationUri = Uri.parse(notificationTone);
        }

        int icon = R.drawable.ic_notification_message;
        // The total unread count is passed as the number of unread messages on the summary.
        int count = unreadMessagesInfo.getUnreadMessageList().size();
        final GroupParams groupParams = new GroupParams(MESSAGE_GROUP_NAME, null, true);

        AvatarDrawable placeholder = AvatarDrawable
                .getDefaultImage(streamParty.displayName, streamParty.getCurrentTransportUri());

        Intents intents = new Intents(conversationIntent, null, null);

        String remoteUserId = null;
        if (streamParty.contactId != null && streamParty.contactId.source == ContactSource.ADDRESS_BOOK) {
            remoteUserId = ContactsUtil.getLookupUri(streamParty.contactId.id);
        }
        Person remoteUserPerson = new Person.Builder()
                .setName(streamParty.displayName)
                .setUri(remoteUserId)
                .setKey(streamParty.getCurrentTransportUri())
                .setImportant(true)
                .build();

        // The summary type follows the caller's type unless preview is "none", which forces
        // MessageGeneral, matching the conversation notifications.
        Type summaryType = notificationType;
        if ("none".equals(messagePreview)) {
            summaryType = NotificationType.MessageGeneral;
        }

        // The summary tag is suffixed with the triggering event's id, not a stream key.
        String tag = buildNotificationTag(summaryType, String.valueOf(msgEvent.getEventId()));
        Notification notification = buildMessageNotification(
                messagePreview,
                intents,
                title,
                text,
                text,
                summaryStyle,
                actions,
                -1,
                notificationUri,
                null,
                icon,
                false,
                true,
                priority,
                NotificationCompat.CATEGORY_MESSAGE,
                SoftphoneChannelIntent.Message,
                count,
                groupParams,
                remoteUserPerson,
                null
        );

        showNotificationType(
                tag,
                summaryType,
                notification,
                new NotificationIcon(streamParty, placeholder)
        );
    }

    @Override
    public void showPushCallNotification(String text) {
        // Same as the styled variant but with no style; the text is both title and body.
        showPushCallNotificationWithStyle(text, null);
    }

    @Override
    public void showPushCallNotificationWithStyle(String text, NotificationCompat.Style style) {
        showNotificationPointingToHomeActivity(
                text,
                text,
                NotificationType.Push,
                SoftphoneChannelIntent.CallPush,
                null,
                style
        );
    }

    @Override
    public void showYouHaveBeenLoggedOutNotification() {
        final int icon = cz.dorvezo.gui.R.drawable.icon_notification;
        Bitmap largeIcon = AndroidUtil.getBitmap(icon);

        // A null Intents supplies no content intent. The notification is neither full-screen nor
        // auto-cancelled and uses the app name as its title.
        final Notification notification = NotificationFactory.buildNotificationFromArgumentList(
                mChannelManager,
                null,
                ApplicationUtil.getApplicationName(),
                getString(R.string.log_out_auto),
                null,
                null,
                null,
                -1,
                null,
                largeIcon,
                icon,
                false,
                false,
                NotificationCompat.PRIORITY_DEFAULT,
                null,
                SoftphoneChannelIntent.Info,
                -1,
                null,
                null,
                null
        );

        showNotificationType(NotificationType.Logout, notification);
    }

    @Override
    public void tryShowNotificationForPushAlert(PushAlert alert) {
        // Without a selector, accountId stays null and the alert is handled for no specific
        // account. A selector that matches no account drops the alert after a debug log.
        @Nullable String selector = alert.getSelector();
        @Nullable String accountId = null;
        if (selector != null) {
            accountId = Instance.Registration.getAccountIdForSelector(selector);
            if (accountId == null) {
                LOG.debug("Ignoring push notification, account with provided selector doesn't exist.");
                return;
            }
        }

        switch (alert.getType()) {
            case CALL_MISSED:
                // Missed-call data is passed to the SDK as a pushMessage XML; priority 1 is passed
                // as true for the SDK's boolean argument.
                Instance.Notifications.Push.handle(
                        Xml.toXml("pushMessage", alert.getData()), alert.getPriority() == 1);
                break;
            case CALL_ANSWERED_ELSEWHERE:
                // The answered-elsewhere message is shown only if enabled for the account, which
                // is null when the alert had no selector. The data is forwarded to the SDK either
                // way.
                if (AccountUtil.isNotifyCallAnsweredElsewhereEnabled(accountId)) {
                    showCallIncomingAnsweredElsewhereMessage(alert.getMessage());
                }
                Instance.Notifications.Push.handle(
                        Xml.toXml("pushMessage", alert.getData()), alert.getPriority() == 1);
                break;
            default:
                // Any other alert type becomes a push-call notification whose big text is the
                // alert message.
                showPushCallNotificationWithStyle(alert.getMessage(), (new NotificationCompat.BigTextStyle()).bigText(alert.getMessage()));
                break;
        }
    }

    private void showCallIncomingAnsweredElsewhereMessage(String message) {
        // In the foreground a short toast is enough. Otherwise a notification is posted that opens
        // the home screen with the missed-call action.
        if (ProcessImportance.getCurrent().isAtLeast(ProcessImportance.Foreground)) {
            ToastUtil.shortToast(message);
        } else {
            showNotificationPointingToHomeActivity(
                    message,
                    message,
                    NotificationType.CallIncomingAnsweredElsewhere,
                    SoftphoneChannelIntent.CallIncoming,
                    HomeActivity.ACTION_MISSED_CALL,
                    (new NotificationCompat.BigTextStyle()).bigText(message)
            );
        }
    }

    @Override
    public void showSimpleNotificationWithText(Context context, Type notificationType, String text, int icon) {
        // The factory builds a notification that opens the home activity. It is posted straight to
        // the emitter under the caller's type, with no tag and no avatar loading.
        Notification notification = NotificationFactory.buildNotificationPointingToHomeActivity(context, mChannelManager, text, icon);
        mEmitter.show(notificationType, notification);
    }

    @Override
    public void updateStatusNotification() {
        final String text;
        final int icon = R.drawable.account_status_none;
        final int largeIcon = -1;

        // Text choice: not initialised gives ready, terminating gives exiting, no accounts gives
        // no-account, no enabled account or incoming calls off gives ready, and otherwise the
        // default account's status is shown. For example, two accounts with one enabled and
        // incoming calls on lead to the account status.
        if (!Instance.isInitialized()) {
            text = AndroidUtil.getResources().getString(R.string.app_ready);
        } else if (Instance.State.isTerminating()) {
            text = AndroidUtil.getResources().getString(R.string.exiting);
        } else {
            int accountCount = Instance.Registration.getAccountCount();
            final int[] enabledAccountIndexes = Instance.Registration.getEnabledAccountIndexes();

            if (accountCount == 0) {
                text = AndroidUtil.getResources().getString(cz.dorvezo.gui.R.string.registration_state_no_account);
            } else if (!IncomingCallsMode.isIncomingCallsEnabled() && enabledAccountIndexes.length > 0 || enabledAccountIndexes.length == 0) {
                text = AndroidUtil.getResources().getString(R.string.app_ready);
            } else {
                final String defaultAccount = Instance.Registration.getDefaultAccountId();
                // No default account although accounts are enabled: the failure is logged and the
                // status notification is left as it was.
                if (defaultAccount == null) {
                    LOG.fail("No default account?");

                    return;
                }

                showAccountStatusNotification(defaultAccount, Instance.Registration.getRegistrationState(Instance.Registration.getAccountIndex(defaultAccount)));

                return;
            }
        }

        final Notification notification = createStatusNotification(this, text, icon, largeIcon, Collections.emptyList());

        // The update is posted to the main handler, so it runs later on the main thread whichever
        // thread the listener callbacks used.
        AndroidUtil.handler.post(() -> Instance.Notifications.update(notification));
    }

    private void showAccountStatusNotification(String accountId, RegistrationState registrationState) {
        AccountXml account = Instance.Registration.getAccount(accountId);
        if (account == null) {
            return;
        }

        final String accountIdentifier;
        // The account title is shown only when the state is not None. Title "Work" with the label
        // for Registered go through status_format; state None shows the label alone.
        if (registrationState != RegistrationState.None) {
            accountIdentifier = account.getString("title");
        } else {
            accountIdentifier = "";
        }

        final String registrationStateLabel = Utils.getRegistrationStateLabel(account, registrationState);

        final Notification notification = createStatusNotification(
                this,
                !TextUtils.isEmpty(accountIdentifier) ? AndroidUtil.getResources().getString(R.string.status_format, accountIdentifier, registrationStateLabel) : registrationStateLabel,
                Utils.getRegistrationStateIcon(registrationState),
                -1,
                IncomingCallsMode.isAnyAccountKeepAwake() ? List.of(mNotificationActionFactory.createExitRequestAction(this)) : Collections.emptyList());

        AndroidUtil.handler.post(() -> Instance.Notifications.update(notification));
    }

    @Override
    public void showCallAnsweredElseWhereNotification(CallEvent callEvent) {
        // Checked with a null account id, so the setting is read without naming an account.
        if (AccountUtil.isNotifyCallAnsweredElsewhereEnabled(null)) {
            StreamParty remoteParty = callEvent.getRemoteUser().toStreamParty();
            // Parties matched to a contact are named by display name; all others by their
            // transport URI.
            String caller = remoteParty.contactId != null ? remoteParty.displayName : remoteParty.getCurrentTransportUri();
            showCallIncomingAnsweredElsewhereMessage(AndroidUtil.getResources().getString(R.string.incoming_call_answered_elsewhere, caller));
        }
    }

    private void showNotificationPointingToHomeActivity(
            String title,
            String text,
            Type notificationType,
            ChannelIntent channelIntent,
            String action,
            NotificationCompat.Style style
    ) {
        final Context context = AndroidUtil.getContext();
        // The action may be null, as for generic and push notifications, in which case the home
        // intent carries no specific action.
        final Intents intents = new Intents(
                NotificationIntentFactory.getIntentForActivity(context, HomeActivity.class, action),
                null,
                null
        );
        final int icon = cz.dorvezo.gui.R.drawable.icon_notification;
        final Bitmap largeIcon = AndroidUtil.getBitmap(icon);

        // Shared layout for home-pointing notifications: app name as title, the given title as
        // body, the app icon as both large and small icon, no auto-cancel and default heads-up
        // priority.
        final Notification notification = NotificationFactory.buildNotificationFromArgumentList(
                mChannelManager,
                intents,
                ApplicationUtil.getApplicationName(),
                title,
                text,
                style,
                null,
                -1,
                null,
                largeIcon,
                icon,
                false,
                false,
                NotificationCompat.PRIORITY_DEFAULT,
                null,
                channelIntent,
                -1,
                null,
                null,
                null
        );

        showNotificationType(notificationType, notification);
    }

    @Override
    public void updateVoicemailNotification(List<VoicemailService.VoicemailRecord> unreadRecords) {
        // cancel existing voicemail notifications
        cancelNotificationType(NotificationType.Voicemail);

        // The cancel runs before this check, so an empty list still clears the voicemail summary.
        if (unreadRecords.isEmpty()) {
            return;
        }

        Intents intents = new Intents(
                NotificationIntentFactory.getIntentForActivity(AndroidUtil.getContext(), HomeActivity.class, HomeActivity.ACTION_UNREAD_VOICEMAIL),
                null, null);

        // Summary notification of the voicemails group
        GroupParams summaryGroupParams = new GroupParams(VOICEMAILS_GROUP_NAME, null, true);
        // The group summary is posted under the fixed Voicemail type before the per-account
        // children.
        final Notification voicemailsSummaryNotification = NotificationFactory.buildNotificationFromArgumentList(
                mChannelManager,
                intents,
                ApplicationUtil.getApplicationName(this),
                getString(R.string.voice_mail),
                ApplicationUtil.getApplicationName(this),
                new NotificationCompat.InboxStyle(),
                null,
                -1,
                null,
                null,
                R.drawable.ic_voicemail_black_36dp,
                false,
                true,
                NotificationCompat.PRIORITY_DEFAULT,
                null,
                SoftphoneChannelIntent.VoiceMail,
                -1,
                summaryGroupParams,
                null,
                null
        );
        showNotificationType(NotificationType.Voicemail, voicemailsSummaryNotification);

        // for every account create a new unread notification in same group
        unreadRecords.stream().forEach(voicemailRecord -> {
            // Create individual notification for each voicemail account
            GroupParams groupParams = new GroupParams(VOICEMAILS_GROUP_NAME, voicemailRecord.getUserName(), false);

            // Formats user name, new count and old count, for example "alice" with 2 new and 5 old
            // messages.
            String text = AndroidUtil.getResources().getString(R.string.voice_mail_notification,
                    voicemailRecord.getUserName(),
                    voicemailRecord.getNewMessagesCount(),
                    voicemailRecord.getOldMessagesCount());

            // The new-message count is passed as the number for each account's notification, which
            // joins the voicemail group keyed by user name.
            Notification notification = NotificationFactory.buildNotificationFromArgumentList(
                    mChannelManager,
                    intents,
                    voicemailRecord.getUserName(),
                    text,
                    text,
                    (new NotificationCompat.BigTextStyle()).bigText(text),
                    null,
                    NotificationCompat.PRIORITY_DEFAULT,
                    null,
                    null,
                    R.drawable.ic_voicemail_black_36dp,
                    false,
                    true,
                    NotificationCompat.PRIORITY_DEFAULT,
                    null,
                    SoftphoneChannelIntent.VoiceMail,
                    voicemailRecord.getNewMessagesCount(),
                    groupParams,
                    null,
                    null
            );

            // The type name joins the Voicemail display name and the user name, so account "alice"
            // always maps to the same type, and each update replaces that account's notification.
            Type voicemailAccountType = NotificationType.createDynamic(NotificationType.Voicemail.getDisplayName() + voicemailRecord.getUserName());
            showNotificationType(voicemailAccountType, notification);
        });
    }

    @Override
    public void showCallOnHoldNotification() {
        Intents intents = new Intents(
                NotificationIntentFactory.getIntentForActivity(AndroidUtil.getContext(), CallActivity.class, Intent.ACTION_MAIN),
                null,
                null
        );
        Bitmap largeIcon = AndroidUtil.getBitmap(cz.dorvezo.gui.R.drawable.icon_notification);
        final String title = AndroidUtil.getResources().getString(R.string.on_hold_automatically);
        // mDummySound gives the on-hold alert a silent sound; it is set in onServiceStarted, which
        // must run first. Heads-up is PRIORITY_HIGH on the in-progress call channel.
        Notification notification = NotificationFactory.buildNotificationFromArgumentList(
                mChannelManager,
                intents,
                ApplicationUtil.getApplicationName(),
                title,
                title,
                null,
                null,
                NotificationCompat.PRIORITY_DEFAULT,
                mDummySound,
                largeIcon,
                R.drawable.ic_notification_call,
                false,
                false,
                NotificationCompat.PRIORITY_HIGH,
                null,
                SoftphoneChannelIntent.CallInProgress,
                -1,
                null,
                null,
                null
        );

        showNotificationType(NotificationType.CallPutOnHold, notification);
    }

    /**
     * Applies the preview mode before building. "none" removes the title and large icon, and
     * "sender" keeps the title; both replace text and style with a generic received line and trim
     * the actions to mark-read and view. Any other mode passes everything through unchanged. A
     * null mode throws NullPointerException from the String switch.
     */
    private Notification buildMessageNotification(
            String messagePreview,
            Intents intents,
            String title,
            String text,
            String ticker,
            NotificationCompat.Style style,
            ArrayList<NotificationCompat.Action> actions,
            int priority,
            Uri sound,
            Bitmap largeIcon,
            @DrawableRes int icon,
            boolean fullScreenIntent,
            boolean autoCancel,
            int headsUpFlags,
            String category,
            ChannelIntent channelIntent,
            int numberOfUnreadMessages,
            GroupParams groupParams,
            Person person,
            Instant timestamp) {
        NotificationCompat.Style targetStyle = style;
        Bitmap targetLargeIcon = largeIcon;
        String targetTitle = title;
        String targetText = text;

        // "none" deliberately falls through into "sender" after clearing title and large icon.
        switch (messagePreview) {
            case "none":
                targetLargeIcon = null;
                targetTitle = null;
            // fall
            case "sender":
                targetText = AndroidUtil.getResources().getString(R.string.messages_received);
                targetStyle = new NotificationCompat.InboxStyle()
                        .addLine(AndroidUtil.getResources().getString(R.string.messages_received));

                if (actions != null) {
                    NotificationCompat.Action readAction = null;
                    NotificationCompat.Action viewAction = null;
                    for (NotificationCompat.Action action : actions) {
                        String actionType = action.getExtras().getString(ACTION_TYPE_KEY);
                        if (actionType == null) {
                            continue;
                        }
                        switch (actionType) {
                            case ACTION_TYPE_VIEW:
                                viewAction = action;
                                break;
                            case ACTION_TYPE_READ:
                                readAction = action;
                                break;
                        }
                    }
                    // The caller's list is changed in place. The read action is kept first, then
                    // the view action.
                    actions.clear();
                    if (readAction != null) {
                        actions.add(readAction);
                    }
                    // Without a tagged view action, one is built from the content intent; this
                    // requires non-null intents.
                    actions.add(viewAction != null ? viewAction : mNotificationActionFactory.createMessageViewAction(Objects.requireNonNull(intents).contentIntent));
                }
                break;
        }

        return NotificationFactory.buildNotificationFromArgumentList(
                mChannelManager,
                intents,
                targetTitle,
                targetText,
                ticker,
                targetStyle,
                actions,
                priority,
                sound,
                targetLargeIcon,
                icon,
                fullScreenIntent,
                autoCancel,
                headsUpFlags,
                category,
                channelIntent,
                numberOfUnreadMessages,
                groupParams,
                person,
                timestamp
        );
    }

    @Override
    public void cancelMessageNotification(String streamKey) {
        // An unknown stream key does nothing. Removing the last conversation also cancels
        // MessageGeneral and MessageAutoHide, which the summary and the "none" preview mode use.
        Type messageType = mMessageNotificationGroupsTypes.get(streamKey);
        if (messageType != null) {
            mMessageNotificationGroupsTypes.remove(streamKey);
            cancelNotificationType(messageType);

            // if there are no message notification groups left then cancel all message notifications
            if (mMessageNotificationGroupsTypes.isEmpty()) {
                cancelNotificationType(NotificationType.MessageGeneral);
                cancelNotificationType(NotificationType.MessageAutoHide);
            }
        }
    }

    @Override
    public void cancelAllMessageNotifications() {
        // The map is not cleared here; entries stay until the next showMessageEventNotification or
        // cancelMessageNotification call.
        for (Type type : mMessageNotificationGroupsTypes.values()) {
            cancelNotificationType(type);
        }
        cancelNotificationType(NotificationType.MessageGeneral);
        cancelNotificationType(NotificationType.MessageAutoHide);
    }

    @Override
    public void onServiceStopped() {
        // Drops all listeners and hides only the in-progress call notification; other
        // notifications are left up.
        mListeners.clear();

        cancelRunningNotifications();
    }

    private void cancelRunningNotifications() {
        mEmitter.hide(NotificationType.CallInProgress);
    }

    @Override
    public Notification createStatusNotification(Context context, String text, int icon, int largeIcon, List<NotificationCompat.Action> actions) {
        // Delegates to the factory; public so GUI callers can build the same status notification.
        return NotificationFactory.createStatusNotification(context, text, icon, largeIcon, actions);
    }

    protected void showNotificationType(Type type, Notification notification) {
        mEmitter.show(type, notification);
    }

    protected void showNotificationType(String tag, Type type, Notification baseNotification) {
        mEmitter.show(tag, type, baseNotification);
    }

    /**
     * Posts the base notification at once, then loads the avatar asynchronously. The callback
     * posts again with the large icon only if the tag is still shown, so a notification dismissed
     * meanwhile is not revived. The context is captured now for the later rebuild.
     */
    protected void showNotificationType(String tag, Type type, Notification baseNotification, NotificationIcon notificationIcon) {
        showNotificationType(tag, type, baseNotification);
        Context context = AndroidUtil.getContext();

        loadNotificationIcon(notificationIcon.streamParty, notificationIcon.placeholder, (largeIcon) -> {
            if (!mEmitter.isShown(tag)) {
                return;
            }
            Notification notificationWithIcon = NotificationFactory.updateNotificationImage(context, baseNotification, largeIcon);
            showNotificationType(tag, type, notificationWithIcon);
        });
    }

    @Override
    public void cancelNotificationType(Type type) {
        mEmitter.hide(type);
    }

    @Override
    public void cancelAllNotifications() {
        mEmitter.hideAll();
    }

    public void updateNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        mNotificationsChannelsService.updateMessagingNotificationChannels();
    }

    /**
     * Glide request for the party's avatar bitmap at icon size, circle-cropped, with the
     * placeholder also used as the error image. Both outcomes post the callback to the main
     * handler. On failure the target is cleared and the error drawable is turned into a square
     * bitmap, so the callback still gets a bitmap.
     */
    private void loadNotificationIcon(StreamParty streamParty, Drawable placeholder, Consumer<Bitmap> iconResponse) {
        RequestBuilder<Bitmap> requestBuilder = mImageLoader
                .asStreamPartyAvatar(streamParty, new ImageLoader.AvatarParams(false))
                .override(mNotificationIconSize)
                .placeholder(placeholder)
                .error(placeholder)
                .circleCrop();

        requestBuilder.into(new ImageLoader.BitmapImageTarget() {
            @Override
            public void onBitmapLoaded(Bitmap resource) {
                AndroidUtil.handler.post(() -> iconResponse.accept(resource));
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                AndroidUtil.handler.post(() -> {
                    mImageLoader.clear(this);
                    iconResponse.accept(AvatarDrawable.drawableToBitmap(errorDrawable, mNotificationIconSize, mNotificationIconSize));
                });
            }
        });
    }

    /**
     * The type's display name plus "_" and the suffix; a null suffix gives the display name alone.
     * Suffix "42" gives the name followed by "_42".
     */
    private String buildNotificationTag(Type notificationType, String notificationTagSuffix) {
        return notificationType.getDisplayName() + (notificationTagSuffix != null ? "_" + notificationTagSuffix : "");
    }

    /**
     * Uses the default account's text tone. A missing item or "default" gives the system default
     * notification sound, "silent" gives null (no sound), and any other resource string is parsed
     * as a URI.
     */
    private Uri getMessageNotificationTone() {
        String accountId = Instance.Registration.getDefaultAccountId();
        RingtoneItem currentSoundMessageRingtoneItem = RingtoneHandler.getInstance().getCurrentTextTone(accountId);
        Uri sound = null;
        if (currentSoundMessageRingtoneItem != null && !currentSoundMessageRingtoneItem.getResource().equals("default")) {
            if (currentSoundMessageRingtoneItem.getResource().equals("silent")) {
                return null;
            } else {
                sound = Uri.parse(currentSoundMessageRingtoneItem.getResource().toString());
            }
        } else {
            sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        return sound;
    }

    /**
     * Pairs the party whose avatar is loaded with the drawable used as placeholder and error
     * image.
     */
    private record NotificationIcon(StreamParty streamParty, Drawable placeholder) {

    }

    /**
     * SOURCE retention: the annotation is discarded at compile time and cannot be read at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ActionType {
    }
}
