/*
 * Routes incoming Android intents (call, dial, send and view) to the deeplink dispatcher, and
 * keeps three launcher alias components enabled to match current messaging and account support.
 * tryHandleDeeplink picks a DispatchAction from the intent action and, for view intents, from a
 * scheme type read from an intent extra or from the supported-schemes service. Actions that need
 * elevation run only once ElevationStateManager reports elevation, unless setUseESM(false) was
 * called. acquireDependencies must run before any handling so that the dispatcher and the schemes
 * service are set. Once the SDK starts, smart-link navigation is also handled: HomeActivity is
 * brought forward and then handed the encoded action.
 */
package cz.dorvezo.softphone.deeplink;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.sm.ServiceResolver;
import cz.dorvezo.app.Activity;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.deeplink.DeeplinkDispatcherService;
import cz.dorvezo.deeplink.DeeplinkService;
import cz.dorvezo.deeplink.RouterActivity;
import cz.dorvezo.deeplink.SupportedSchemesService;
import cz.dorvezo.deeplink.entity.SupportedScheme;
import cz.dorvezo.deeplink.entity.TelecomNumber;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.SmartLink;
import cz.dorvezo.libsoftphone.internal.service.ElevationStateManager;
import cz.dorvezo.libsoftphone.internal.service.SmartLinkService;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.support.SDKServices;
import cz.dorvezo.preferences.GuiSoftphonePreferences;
import cz.dorvezo.provisioning.ProvisioningService;
import cz.dorvezo.provisioning.SDKListenersService;
import cz.dorvezo.reset.Necromancer;
import cz.dorvezo.reset.ResetMode;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.startup.ApplicationServices;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.startup.StartupLifecycle;
import cz.dorvezo.util.ParsingUtil;
import cz.dorvezo.util.Util;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kotlin.Unit;

public class DeeplinkServiceImpl extends ApplicationServices.ServiceImpl implements DeeplinkService {
    private static final Log LOG = new Log(DeeplinkServiceImpl.class);

    /**
     * Receives every resolved link; it is set in acquireDependencies and is null before that.
     */
    private DeeplinkDispatcherService mDispatcher;
    /**
     * When false, actions that need elevation are dispatched at once on the calling thread instead
     * of waiting for elevation.
     */
    private boolean mUseESM = true;
    private SupportedSchemesService mSupportedSchemesService;
    /**
     * Stays null until the SDK services start; navigateToTab drops requests while it is null.
     */
    private SmartLinkService mSmartLinkService;

    public void setUseESM(boolean mUseESM) {
        this.mUseESM = mUseESM;
    }

    @Override
    public void acquireDependencies(ServiceResolver<ApplicationServices.Service> resolver) {
        super.acquireDependencies(resolver);
        mDispatcher = resolver.getService(DeeplinkDispatcherService.class);
        mSupportedSchemesService = resolver.getService(SupportedSchemesService.class);
    }

    protected DeeplinkDispatcherService getDispatcher() {
        return mDispatcher;
    }

    @Override
    protected void onRuntimeServicesStarted(ServiceResolver<ApplicationServices.Service> resolver) {
        // The aliases are synced once at start and again on each settings change, and all of them
        // are turned off before a reset; both registrations are handed to disposeWhenStopped.
        updateAliases();

        disposeWhenStopped(resolver.getService(SDKListenersService.class)
                .register((Listeners.OnSettingsChanged) this::updateAliases));

        disposeWhenStopped(
                resolver.getService(Necromancer.class).addBeforeResetListener(this::disableAliases));

    }

    @Override
    protected void onSDKServicesStarted(ServiceResolver<SDKServices.Service> resolver) {
        super.onSDKServicesStarted(resolver);

        mSmartLinkService = resolver.getService(SmartLinkService.class);
        // The Kotlin callback has to return Unit, hence the explicit Unit.INSTANCE.
        disposeWhenStopped(mSmartLinkService.onNavigateAction(navigateAction -> {
            navigateToTab(navigateAction);
            return Unit.INSTANCE;
        }));
    }

    @Override
    public Intent getDeeplinkIntent(Uri uri) {
        // Wraps a uri into a VIEW intent for RouterActivity; the flags keep it out of the recents
        // list and skip the transition animation.
        return new Intent(this, RouterActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .setData(uri)
                .setFlags(
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }

    @Override
    public Intent getCallDeeplinkIntent(Uri uri, DialAction dialAction) {
        if (dialAction != null) {
            // The dial action is carried as the "dialAction" query parameter, which
            // parseDialAction reads back. An opaque uri ("tel:123", "sip:a@b") takes it in its
            // scheme-specific part, as Uri.Builder would drop that part.
            uri = uri.isOpaque()
                    ? Uri.parse(uri + (uri.getSchemeSpecificPart().contains("?") ? "&" : "?")
                            + "dialAction=" + Uri.encode(dialAction.toString()))
                    : uri.buildUpon()
                            .appendQueryParameter("dialAction", dialAction.toString())
                            .build();
        }

        // Has the same target as getDeeplinkIntent, but ACTION_CALL makes getDispatchAction take
        // the call path. For example, "tel:123" with a dial action becomes "tel:123?dialAction="
        // followed by the encoded action, and "tel:123?x=1" gets "&dialAction=" instead.
        return new Intent(this, RouterActivity.class)
                .setAction(Intent.ACTION_CALL)
                .setData(uri)
                .setFlags(
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }

    /**
     * Each alias is enabled only while its feature is available; DialAlias needs at least one
     * enabled account.
     */
    protected void updateAliases() {
        Util.enableComponent("cz.dorvezo.softphone.message.MediaAlias",
                MessageUtil.isMediaMessagingSupported());

        Util.enableComponent("cz.dorvezo.softphone.message.MessagingAlias",
                MessageUtil.isMessagingAliasSupported());

        Util.enableComponent("cz.dorvezo.softphone.DialAlias",
                Instance.Registration.getEnabledAccountIndexes().length > 0);
    }

    /**
     * Turns off the same three aliases that updateAliases manages.
     */
    protected void disableAliases(ResetMode mode) {
        Util.enableComponent("cz.dorvezo.softphone.message.MediaAlias", false);
        Util.enableComponent("cz.dorvezo.softphone.message.MessagingAlias", false);
        Util.enableComponent("cz.dorvezo.softphone.DialAlias", false);
    }

    //-------------------------------------------------------------- Deeplink Handling --------------------------------------------------------------

    public interface DispatchAction {

        /**
         * Adapts a Runnable and a fixed elevation flag into a DispatchAction; dispatch simply runs
         * the Runnable.
         */
        static DispatchAction of(Runnable dispatch, boolean needsElevation) {
            return new DispatchAction() {
                @Override
                public boolean needsElevation() {
                    return needsElevation;
                }

                @Override
                public void dispatch() {
                    dispatch.run();
                }
            };
        }

        /**
         * True makes tryHandleDeeplink defer dispatch until elevation, provided mUseESM is set.
         */
        boolean needsElevation();

        void dispatch();
    }

    /**
     * A type carried in the intent extra wins over uri resolution. Missing data is resolved as an
     * empty uri rather than null, and null is returned when neither source yields a type.
     */
    private SupportedScheme.Type resolveSchemeType(@NonNull Intent intent) {
        SupportedScheme.Type type = tryResolveTypeFromIntent(intent).orElse(null);
        if (type != null) {
            return type;
        }
        type = tryResolveTypeFromUri(Objects.requireNonNullElse(intent.getData(), Uri.parse("")));
        if (type != null) {
            return type;
        }
        return null;
    }

    /**
     * Returns empty when the extra is absent, and also when casting or the null check throws; any
     * such error is logged and swallowed.
     */
    public Optional<SupportedScheme.Type> tryResolveTypeFromIntent(@NonNull Intent intent) {
        if (!intent.hasExtra("cz.dorvezo.softphone.EXTRA_DEEPLINK_TYPE")) {
            return Optional.empty();
        }
        try {
            SupportedScheme.Type type = Objects.requireNonNull(
                    (SupportedScheme.Type) intent.getSerializableExtra("cz.dorvezo.softphone.EXTRA_DEEPLINK_TYPE"));
            return Optional.of(type);
        } catch (Throwable e) {
            LOG.error("Error while parsing type extra for deeplink : %s due to : %s",
                    intent, e.getMessage());
            return Optional.empty();
        }
    }

    private SupportedScheme.Type tryResolveTypeFromUri(Uri uri) {
        // A null result means the schemes service does not recognise the uri, so no type is
        // returned.
        SupportedScheme supportedScheme = mSupportedSchemesService.tryResolveUri(uri);
        if (supportedScheme == null) {
            return null;
        }

        return supportedScheme.getType();
    }

    @Override
    public boolean tryHandleDeeplink(Context context, Intent intent) {
        Objects.requireNonNull(context, "context is null");
        Objects.requireNonNull(intent, "intent is null");
        DispatchAction action = getDispatchAction(context, intent);
        if (action == null) {
            return false;
        }

        LOG.info("Found action for intent: %s", intent);
        if (action.needsElevation() && mUseESM) {

            final ElevationStateManager esm = ElevationStateManager.getInstance();
            // The handle is taken before waiting and is disposed in finally, so the elevation
            // request lasts until dispatch returns or throws.
            final Disposable esmHandle = esm.requestElevationHandle("Deeplink handler");
            esm.runWhenElevated(() -> {
                LOG.info("Elevated action for intent: %s", intent);
                try {
                    action.dispatch();
                } finally {
                    esmHandle.dispose();
                }
            });

        } else {
            action.dispatch();
        }
        return true;
    }

    private DispatchAction getDispatchAction(Context context, Intent intent) {
        final String action = intent.getAction();

        // An intent without an action is handled like ACTION_VIEW.
        if (action == null)
            return getGenericDeeplinkDispatchAction(context, intent);

        switch (action) {
            case Intent.ACTION_CALL:
            case Intent.ACTION_DIAL:
            case Intent.ACTION_CALL_PRIVILEGED:
            case "cz.dorvezo.softphone.ACTION_CALL":
                return getCallDispatchAction(context, intent);

            case Intent.ACTION_SENDTO:
            case Intent.ACTION_SEND:
                return getMessageDispatchAction(context, intent);
            case Intent.ACTION_VIEW:
                return getGenericDeeplinkDispatchAction(context, intent);
            default:
                // An unknown action yields null, so tryHandleDeeplink reports the intent as
                // unhandled.
                LOG.warning("Router received unsupported intent " + Objects.toString(action, ""));
                return null;
        }
    }

    /**
     * Returns null for missing data or a missing scheme-specific part; otherwise ParsingUtil
     * converts the uri to RFC 2396 form.
     */
    private Uri sanitizeDeeplinkUri(Uri incomingUri) {
        if (incomingUri == null) {
            return null;
        }

        final String schemeSpecificPart = incomingUri.getSchemeSpecificPart();
        if (schemeSpecificPart == null) {
            return null;
        }

        return ParsingUtil.convertToRFC2396(incomingUri);
    }


    /**
     * Handles intents with VIEW action or without any action. A scheme equal to the package
     * name is treated as a call; http(s) links resolved by this app are unwrapped by
     * {@link #dispatchHttpLink}, everything else is resolved by its scheme type.
     */
    private DispatchAction getGenericDeeplinkDispatchAction(Context context, @NonNull Intent intent) {
        final Uri incomingUri = sanitizeDeeplinkUri(intent.getData());
        if (incomingUri == null) {
            LOG.warning("Router received invalid uri: %s", intent.getData());
            return null;
        }

        final String scheme = incomingUri.getScheme();
        if (scheme == null) {
            LOG.warning("Router received uri without scheme: %s", incomingUri);
            return null;
        }

        // A uri whose scheme equals this app's package name is treated as a call.
        if (scheme.equals(getApplicationContext().getPackageName())) {
            return this.getCallDispatchAction(context, intent);
        }

        // && binds tighter than ||: a scheme that is not http(s), or an http(s) link that does not
        // resolve to this package, goes to scheme-type resolution. Only http(s) links owned by
        // this app are unwrapped.
        if (!"http".equals(scheme) && !"https".equals(scheme)
                || !canBeResolvedByUs(context, intent)) {
            return this.getViewDispatchAction(context, intent);
        }

        return dispatchHttpLink(context, intent, incomingUri);
    }

    private DispatchAction dispatchHttpLink(Context context, @NonNull Intent intent,
            Uri deeplinkUri) {
        final List<String> pathSegments = deeplinkUri.getPathSegments();

        // The path must hold exactly the real scheme and the real authority
        if (pathSegments.size() != 2) {
            // Any other segment count returns null, so the link is left unhandled.
            return null;
        }

        final String realScheme = Uri.decode(pathSegments.get(0));
        final String realAuthority = pathSegments.get(1);
        deeplinkUri = new Uri.Builder()
                .scheme(realScheme)
                .encodedAuthority(realAuthority)
                .build();

        // The copied intent keeps its action and extras; only the data is replaced with the
        // unwrapped uri.
        return getViewDispatchAction(context, new Intent(intent).setData(deeplinkUri));
    }

    /** Link can be handled by us when it resolves to an activity of the current package
     */
    private static boolean canBeResolvedByUs(Context context, Intent intent) {
        // resolveActivity returns the best match or null; the result is true only when that match
        // belongs to this package.
        final PackageManager packageManager = context.getPackageManager();
        final ResolveInfo resolveInfo = packageManager.resolveActivity(intent, 0);

        if (resolveInfo == null) {
            return false;
        }

        return context.getPackageName().equals(resolveInfo.activityInfo.packageName);
    }

    private DispatchAction getCallDispatchAction(Context context, Intent intent) {
        // A null result means the data held no parsable number, and the intent is then left
        // unhandled.
        TelecomNumber parsedNumber = TelecomNumber.parse(intent.getData());

        if (parsedNumber == null) {
            return null;
        }

        Optional<DialAction> dialAction = parseDialAction(intent);
        if (dialAction.isEmpty()) {
            LOG.info("Router dispatching phoneNumber: %s", parsedNumber.toString());
        } else {
            LOG.info("Router dispatching phoneNumber: %s, dialAction: %s",
                    parsedNumber.toString(), dialAction.toString());
        }

        // The dial action may be null when none was found; calls always require elevation.
        return DispatchAction.of(
                () -> mDispatcher.onPhoneNumber(context, parsedNumber, dialAction.orElse(null)),
                true);
    }

    private DispatchAction getMessageDispatchAction(Context context, Intent intent) {
        TelecomNumber parsedNumber = TelecomNumber.parse(intent.getData());

        if (parsedNumber == null) {
            return null;
        }

        // A missing or empty body is passed to the dispatcher as "".
        final String body = parseMessageBody(intent).orElse("");
        LOG.info("Router dispatching message number: %s; body %s", parsedNumber.toString(), body);

        return DispatchAction.of(() -> mDispatcher.onMessage(context, parsedNumber, body), true);
    }

    /**
     * The Provisioning type is not supported here and returns null; the method is protected and
     * can be overridden.
     */
    protected DispatchAction getCSCDispatchAction(Context context, Intent intent) {
        LOG.warning("Router received unsupported intent: %s", intent);
        return null;
    }

    private DispatchAction getProvisioningDispatchAction(Context context, Intent intent) {
        Uri uri = sanitizeDeeplinkUri(intent.getData());
        if (uri == null) {
            return null;
        }

        String scheme = uri.getScheme();
        if (scheme == null) {
            return null;
        }

        boolean secured = scheme.endsWith("s");
        String newScheme = secured ? "https" : "http";
        uri = Uri.parse(uri.toString().replaceFirst(scheme + ":", newScheme + ":"));

        LOG.info("Router dispatching provisioning: %s", uri.toString());

        final Uri fUri = uri;
        return DispatchAction.of(() -> this.mDispatcher.onProvisioning(context, fUri, secured),
                true);
    }

    /**
     * Commands use the raw, unsanitized data and are dispatched without elevation.
     */
    private DispatchAction getCommandDispatchAction(Context context, Intent intent) {
        final Uri incomingUri = intent.getData();

        if (incomingUri == null) {
            return null;
        }

        LOG.info("Router dispatching command: %s", incomingUri.toString());
        return DispatchAction.of(() -> this.mDispatcher.onCommand(context, incomingUri), false);
    }

    private DispatchAction getViewDispatchAction(Context context, Intent intent) {
        // An unresolved type yields null; otherwise each scheme type maps to its own builder.
        SupportedScheme.Type type = this.resolveSchemeType(intent);
        if (type == null) {
            return null;
        }
        return switch (type) {
            case Call -> getCallDispatchAction(context, intent);
            case Message -> getMessageDispatchAction(context, intent);
            case Provisioning -> getCSCDispatchAction(context, intent);
            case ProvLink -> getProvisioningDispatchAction(context, intent);
            case Command -> getCommandDispatchAction(context, intent);
        };
    }

    @Override
    public void onServiceStarted() {
        // Do nothing.
    }

    /**
     * Returns false until ProvisioningService is ready, so getService is never called on a service
     * that is not ready.
     */
    private boolean isProvisioned() {
        if (!Embryo.getStartupHandler().getApplicationServices()
                .isServiceReady(ProvisioningService.class)) {
            return false;
        }

        return Embryo.getService(ProvisioningService.class).hasProvisioning();
    }

    /**
     * Only call actions default to VOICE_CALL; ACTION_DIAL and all other actions get an empty
     * result.
     */
    private static Optional<DialAction> getDialActionFallback(Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_CALL.equals(action)
                || Intent.ACTION_CALL_PRIVILEGED.equals(action)
                || "cz.dorvezo.softphone.ACTION_CALL".equals(action)) {
            return Optional.of(DialAction.VOICE_CALL);
        }

        return Optional.empty();
    }

    /**
     * Reads the dial action from the uri query. When it is missing and the app is provisioned,
     * the configured default uri dial action is used; otherwise the intent action serves as
     * a fallback.
     */
    private Optional<DialAction> parseDialAction(Intent intent) {
        Uri incomingUri = intent.getData();
        if (incomingUri == null) {
            return getDialActionFallback(intent);
        }

        try {
            // The sanitizer parses the scheme-specific part, so opaque uris such as
            // "tel:123?dialAction=..." built by getCallDeeplinkIntent still expose their query.
            UrlQuerySanitizer querySanitizer = new UrlQuerySanitizer(
                    incomingUri.getSchemeSpecificPart());

            DialAction dialAction = null;
            if (querySanitizer.hasParameter("dialAction")) {
                dialAction = DialAction.from(
                        querySanitizer.getValue("dialAction"));
            }

            // An explicit value that DialAction.isEmpty rejects is ignored, and the provisioned
            // default and the fallback are tried next.
            if (!DialAction.isEmpty(dialAction)) {
                return Optional.of(dialAction);
            }

            if (isProvisioned()) {

                // Before the provisioned default is read, startup is required to reach the Ready
                // state on behalf of this service.
                Embryo.getStartupHandler().requireLifecycleUpgrade(StartupLifecycle.State.Ready,
                        new ComponentName(this, DeeplinkServiceImpl.class));

                String paramValue = GuiSoftphonePreferences.instance().defaultUriDialAction.get();
                // An empty preference falls through to the fallback based on the intent action.
                if (!TextUtils.isEmpty(paramValue)) {
                    return DialAction.fromOptional(paramValue);
                }
            }

            return getDialActionFallback(intent);
        } catch (Throwable e) {
            // Any failure yields empty with no fallback, so the call proceeds with a null dial
            // action.
            LOG.warning("Dial action parsing failed, reason: %s", e);
            return Optional.empty();
        }
    }

    private Optional<String> parseMessageBody(Intent intent) {
        // The body comes from the "body" query parameter of the sanitized uri; a missing or empty
        // value yields empty.
        Uri incomingUri = sanitizeDeeplinkUri(intent.getData());
        if (incomingUri == null) {
            return Optional.empty();
        }

        String body = incomingUri.getQueryParameter("body");
        if (!TextUtils.isEmpty(body)) {
            return Optional.of(body);
        }
        return Optional.empty();
    }

    //-------------------------------------------------------------- Smart link handling --------------------------------------------------------------

    private void navigateToTab(@NonNull SmartLink.NavigateAction navigateAction) {
        Objects.requireNonNull(navigateAction, "navigateAction is null");

        // Navigation requests are dropped until the SDK services have started.
        if (mSmartLinkService == null) {
            return;
        }

        final String serializedSmartLinkAction = mSmartLinkService.encodeSmartLinkAction(
                navigateAction);

        final Intent intent = new Intent(this, HomeActivity.class);
        // The first start brings HomeActivity forward without any smart-link data; the flags clear
        // activities above an existing instance and reuse it when it is on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);

        // Only once HomeActivity is active does the same intent get the smart-link action and the
        // encoded extra, and it is then started again from that activity.
        Activity.awaitActive(HomeActivity.class, (activity) -> {
            intent.setAction("cz.dorvezo.softphone.SMART_LINK");
            intent.putExtra("cz.dorvezo.softphone.EXTRA_SMART_LINK_ENCODED", serializedSmartLinkAction);

            // A non-callable intent is only logged, and the navigation is dropped.
            if (Util.isCallableIntent(intent)) {
                activity.startActivity(intent);
            } else {
                LOG.warning("Cannot navigate to tab, intent is not callable: %s", intent);
            }
        });

    }
}
