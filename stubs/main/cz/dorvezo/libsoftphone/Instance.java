package cz.dorvezo.libsoftphone;

/*
 * Stand-in for the native SIP/VoIP engine behind the SDK facade (this machine has no engine
 * library). It keeps what the engine would keep, in memory: the preferences object, the settings
 * store behind Preferences.Key/ROKey with its change batches, private values, accounts,
 * registration and call states. It places no calls and registers nowhere.
 */

import android.app.Notification;
import android.content.Context;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.ali.internal.MessageLoop;
import cz.dorvezo.content.NativeGuiAndroidSoftphoneAppInterface;
import cz.dorvezo.content.UrlCommandProcessorJavaAppInterface;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.Balance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.NativeCallHistory;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.support.Listeners;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Instance {
	private static final Log LOG = new Log(Instance.class);

	/** The app's preferences object, published once the SDK is initialised. */
	public static volatile Preferences preferences;

	private static volatile boolean sInitialized;
	/** What the engine calls into the GUI with, from the preferences' create* hooks. */
	private static volatile NativeGuiAndroidSoftphoneAppInterface sAppInterface;
	private static volatile UrlCommandProcessorJavaAppInterface sUrlCommandProcessor;

	private Instance() {
	}

	public static boolean isInitialized() {
		return sInitialized;
	}

	/**
	 * Starts the SDK anew: a clean store, then the flavour's preferences through its constructor,
	 * {@code overrideDefaults()}, publication, {@code onInitialized()} and the create*Interface hooks
	 * where the class has them.
	 */
	public static synchronized void initialize(Context context, Class<? extends Preferences> preferencesClass) {
		sInitialized = false;
		preferences = null;
		sAppInterface = null;
		sUrlCommandProcessor = null;
		State.sTerminating = false;
		Settings.clear();
		Registration.clear();
		Calls.clear();
		Notifications.clear();
		Provisioning.clear();
		Listeners.clear();
		Preferences p;
		try {
			p = preferencesClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot construct " + preferencesClass.getName(), e);
		}
		p.overrideDefaults();
		preferences = p;
		sInitialized = true;
		try {
			preferencesClass.getMethod("onInitialized").invoke(p);
			sAppInterface = (NativeGuiAndroidSoftphoneAppInterface) preferencesClass.getMethod("createSoftphoneAppInterface").invoke(p);
			sUrlCommandProcessor = (UrlCommandProcessorJavaAppInterface) preferencesClass.getMethod("createUrlCommandProcessorJavaAppInterface").invoke(p);
		} catch (NoSuchMethodException ignored) {
			// a flavour without the hooks
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("SDK hooks failed", e.getCause() != null ? e.getCause() : e);
		}
		LOG.info("SDK initialised with %s", preferencesClass.getSimpleName());
	}

	public static NativeGuiAndroidSoftphoneAppInterface getAppInterface() {
		return sAppInterface;
	}

	public static UrlCommandProcessorJavaAppInterface getUrlCommandProcessor() {
		return sUrlCommandProcessor;
	}

	/** Ends the SDK: it reports terminating and is no longer initialised. */
	public static synchronized void terminate() {
		State.sTerminating = true;
		sInitialized = false;
	}

	/** The engine's life. */
	public static final class State {
		private static volatile boolean sTerminating;

		private State() {
		}

		public static boolean isTerminating() {
			return sTerminating;
		}
	}

	/**
	 * The settings store: values by name (what {@link Preferences} keys read and write), the
	 * engine's defaults, private values by hive, and the change batches reported through
	 * {@link Listeners.OnSettingsChanged}.
	 */
	public static final class Settings {
		private static final Map<String, Object> sValues = new HashMap<>();
		private static final Map<String, String> sPrivate = new HashMap<>();
		/** The engine's defaults for keys whose readers need a value. */
		private static final Map<String, Object> sDefaults = new HashMap<>();
		private static Set<String> sPending = new LinkedHashSet<>();
		private static Set<String> sBatch = Collections.emptySet();
		private static boolean sDispatchPosted;

		static {
			sDefaults.put("callIntegrationMode", "managed");
			sDefaults.put("accountBubbleTextSource", "TranslationKey");
			sDefaults.put("initialWizardSteps", "");
			sDefaults.put("resetModes", "");
			sDefaults.put("provCode", "");
			sDefaults.put("samplingRateOverride", "16000");
		}

		private Settings() {
		}

		static synchronized void clear() {
			sValues.clear();
			sPrivate.clear();
			sPending = new LinkedHashSet<>();
			sBatch = Collections.emptySet();
			sDispatchPosted = false;
		}

		public static synchronized boolean hasValue(String name) {
			return sValues.containsKey(name);
		}

		public static synchronized Object getValue(String name) {
			return sValues.get(name);
		}

		public static synchronized void setValue(String name, Object value) {
			sValues.put(name, value);
		}

		public static synchronized void removeValue(String name) {
			sValues.remove(name);
		}

		public static boolean hasDefault(String name) {
			return sDefaults.containsKey(name);
		}

		public static Object getDefault(String name) {
			return sDefaults.get(name);
		}

		public static synchronized void setPrivateValue(String hive, String key, String value) {
			sPrivate.put(hive + "/" + key, value);
		}

		public static synchronized String getPrivateValue(String hive, String key) {
			return sPrivate.get(hive + "/" + key);
		}

		/** True when the batch being reported right now changed {@code name}. */
		public static synchronized boolean hasChanged(String name) {
			return sBatch.contains(name);
		}

		/**
		 * Records a change; changes made until the message loop runs again form one batch, reported
		 * to every {@link Listeners.OnSettingsChanged} listener.
		 */
		public static synchronized void onChanged(String name) {
			sPending.add(name);
			if (!sDispatchPosted) {
				sDispatchPosted = true;
				MessageLoop.getInstance().post(Settings::dispatch);
			}
		}

		private static void dispatch() {
			synchronized (Settings.class) {
				sDispatchPosted = false;
				sBatch = sPending;
				sPending = new LinkedHashSet<>();
			}
			try {
				Listeners.forEach(Listeners.OnSettingsChanged.class, Listeners.OnSettingsChanged::onSettingsChanged);
			} finally {
				synchronized (Settings.class) {
					sBatch = Collections.emptySet();
				}
			}
		}

		/** The engine's reset: every value and private value goes, back to the defaults. */
		public static synchronized void wipe() {
			sValues.clear();
			sPrivate.clear();
		}
	}

	/** Accounts and their registration. */
	public static final class Registration {
		private static final Map<String, AccountXml> sAccounts = new LinkedHashMap<>();
		private static final Map<String, RegistrationState> sStates = new HashMap<>();
		private static final Map<String, Balance.Record> sBalances = new HashMap<>();
		private static final Map<String, Voicemail.Record> sVoicemails = new HashMap<>();
		private static String sDefaultAccountId;

		private Registration() {
		}

		static synchronized void clear() {
			sAccounts.clear();
			sStates.clear();
			sBalances.clear();
			sVoicemails.clear();
			sDefaultAccountId = null;
		}

		/** A copy of the stored account, or null. */
		public static synchronized AccountXml getAccount(String accountId) {
			AccountXml a = accountId == null ? null : sAccounts.get(accountId);
			return a == null ? null : a.clone();
		}

		public static synchronized String[] getAccounts() {
			return sAccounts.keySet().toArray(new String[0]);
		}

		/** Stores the account (a new one or a change of one), keyed by its id. */
		public static synchronized void saveAccount(AccountXml account) {
			sAccounts.put(account.getId(), account.clone());
			// the engine tells of the saved account
			Listeners.forEach(Listeners.OnAccountSettingsChanged.class, l -> l.onAccountSettingsChanged(account.getId()));
		}

		public static synchronized void deleteAccount(String accountId) {
			sAccounts.remove(accountId);
			sStates.remove(accountId);
			if (accountId.equals(sDefaultAccountId)) {
				sDefaultAccountId = null;
			}
		}

		public static synchronized int getAccountCount() {
			return sAccounts.size();
		}

		/** The chosen default account, else the first enabled one, else null. */
		public static synchronized String getDefaultAccountId() {
			if (sDefaultAccountId != null && sAccounts.containsKey(sDefaultAccountId)) {
				return sDefaultAccountId;
			}
			for (AccountXml a : sAccounts.values()) {
				if (isEnabled(a)) {
					return a.getId();
				}
			}
			return null;
		}

		public static synchronized void setDefaultAccountId(String accountId) {
			sDefaultAccountId = accountId;
		}

		/** The account whose "selector" (as push messages name accounts) is that, or null. */
		public static synchronized String getAccountIdForSelector(String selector) {
			for (AccountXml a : sAccounts.values()) {
				if (selector.equals(a.getString("selector"))) {
					return a.getId();
				}
			}
			return null;
		}

		public static synchronized int[] getEnabledAccountIndexes() {
			List<Integer> indexes = new ArrayList<>();
			int i = 0;
			for (AccountXml a : sAccounts.values()) {
				if (isEnabled(a)) {
					indexes.add(i);
				}
				i++;
			}
			int[] result = new int[indexes.size()];
			for (int j = 0; j < result.length; j++) {
				result[j] = indexes.get(j);
			}
			return result;
		}

		/** Index of the account in the account list, or -1. */
		public static synchronized int getAccountIndex(String accountId) {
			return new ArrayList<>(sAccounts.keySet()).indexOf(accountId);
		}

		public static synchronized RegistrationState getRegistrationState(int accountIndex) {
			List<String> ids = new ArrayList<>(sAccounts.keySet());
			return accountIndex < 0 || accountIndex >= ids.size() ? RegistrationState.None : getRegistrationState(ids.get(accountIndex));
		}

		public static synchronized RegistrationState getRegistrationState(String accountId) {
			RegistrationState s = sStates.get(accountId);
			return s == null ? RegistrationState.None : s;
		}

		/** What the engine learns from the server. */
		public static void setRegistrationState(String accountId, RegistrationState state) {
			synchronized (Registration.class) {
				sStates.put(accountId, state);
			}
			Listeners.forEach(Listeners.OnRegistrationStateChanged.class, l -> l.onRegistrationStateChanged(accountId, state));
		}

		public static synchronized Balance.Record getBalance(String accountId) {
			return sBalances.get(accountId);
		}

		public static synchronized void setBalance(String accountId, Balance.Record record) {
			sBalances.put(accountId, record);
			// the engine tells of the new balance
			Listeners.forEach(Listeners.OnBalance.class, l -> l.onBalance(accountId, record));
		}

		public static synchronized Voicemail.Record getVoicemail(String accountId) {
			return sVoicemails.get(accountId);
		}

		public static synchronized void setVoicemail(String accountId, Voicemail.Record record) {
			sVoicemails.put(accountId, record);
			// the engine tells of the box and counts the new messages of all boxes on the
			// voicemail badge
			Listeners.forEach(Listeners.OnVoicemail.class, l -> l.onVoicemail(accountId, record));
			int newMessages = 0;
			for (Voicemail.Record r : sVoicemails.values()) {
				newMessages += r == null ? 0 : r.getNewMessages();
			}
			cz.dorvezo.libsoftphone.badge.BadgeService badges =
					cz.dorvezo.libsoftphone.support.SDKServices.get(cz.dorvezo.libsoftphone.badge.BadgeService.class);
			if (badges != null) {
				badges.setCount(new cz.dorvezo.libsoftphone.badge.BadgeChannel.VoiceMail().getAddress(), newMessages);
			}
		}

		private static boolean isEnabled(AccountXml a) {
			return !"1".equals(a.getString("disabled"));
		}
	}

	/** States of the calls the engine knows of, by event id. */
	public static final class Calls {
		private static final Map<Long, Call.State> sStates = new LinkedHashMap<>();
		private static final Set<Long> sIncomingVideo = new LinkedHashSet<>();

		private Calls() {
		}

		static synchronized void clear() {
			sStates.clear();
			sIncomingVideo.clear();
			sEvents.clear();
		}

		/** The call's state; a call the engine does not know is over. */
		public static synchronized Call.State getState(CallEvent event) {
			Call.State s = sStates.get(event.getEventId());
			return s == null ? Call.State.Terminated : s;
		}

		public static synchronized void setState(CallEvent event, Call.State state) {
			sStates.put(event.getEventId(), state);
		}

		public static synchronized boolean offersIncomingVideo(CallEvent event) {
			return sIncomingVideo.contains(event.getEventId());
		}

		public static synchronized void setOffersIncomingVideo(CallEvent event, boolean video) {
			if (video) {
				sIncomingVideo.add(event.getEventId());
			} else {
				sIncomingVideo.remove(event.getEventId());
			}
		}

		private static final List<CallEvent> sEvents = new ArrayList<>();

		/** The calls the engine knows of, oldest first. */
		public static synchronized List<CallEvent> getCalls() {
			return new ArrayList<>(sEvents);
		}

		/**
		 * A call placed or received: the engine keeps it and tells the app of it, then of each state.
		 * An incoming call the app cannot accept ({@code canAcceptIncomingEvent}) ends rejected, untold.
		 */
		public static void add(CallEvent event, Call.State state) {
			boolean refused = event.getDirection() == CallEvent.DIRECTION_INCOMING && preferences.canAcceptIncomingEvent(event) != 0;
			synchronized (Calls.class) {
				sEvents.add(event);
				sStates.put(event.getEventId(), refused ? Call.State.IncomingRejected : state);
			}
			if (refused) {
				logEnded(event, Call.State.IncomingRejected);
				return;
			}
			Listeners.forEach(Listeners.OnNewCall.class, l -> l.onNewCall(event));
		}

		/** The call moved on; an incoming call that ends ringing unanswered is also told as missed. */
		public static void changeState(CallEvent event, Call.State state) {
			Call.State previous;
			synchronized (Calls.class) {
				previous = getState(event);
				sStates.put(event.getEventId(), state);
			}
			if (state.isTerminal() && !previous.isTerminal()) {
				logEnded(event, state);
			}
			Listeners.forEach(Listeners.OnCallStateChanged.class, l -> l.onCallStateChanged(event, state));
			if (state == Call.State.IncomingMissed && previous == Call.State.IncomingRinging) {
				Listeners.forEach(Listeners.OnMissedCalls.class, l -> l.onMissedCalls(Collections.singletonList(event)));
			}
		}

		/** A call that ended goes to the engine's history; a missed one also counts on the Calls badge. */
		private static void logEnded(CallEvent event, Call.State state) {
			boolean missed = state == Call.State.IncomingMissed;
			RemoteUser party = event.getRemoteUser();
			NativeCallHistory.INSTANCE.add(new NativeCallHistory.Entry(event.getEventId(), party.getTransportUri(),
					party.getDisplayName() == null ? "" : party.getDisplayName(), event.getTimestamp().value, event.getDirection() == CallEvent.DIRECTION_INCOMING
					? NativeCallHistory.Direction.Incoming : NativeCallHistory.Direction.Outgoing, missed, false, event.getAccountId()));
			cz.dorvezo.libsoftphone.badge.BadgeService badges =
					cz.dorvezo.libsoftphone.support.SDKServices.get(cz.dorvezo.libsoftphone.badge.BadgeService.class);
			if (missed && badges != null) {
				cz.dorvezo.libsoftphone.badge.BadgeAddress calls = new cz.dorvezo.libsoftphone.badge.BadgeChannel.Calls().getAddress();
				Integer count = badges.getBadgeCountLiveData(calls).getValue();
				badges.setCount(calls, (count == null ? 0 : count) + 1);
			}
		}

		public static void answerIncoming(CallEvent event, boolean video) {
			if (!video) {
				setOffersIncomingVideo(event, false);
			}
			changeState(event, Call.State.Established);
		}

		public static void rejectIncoming(CallEvent event) {
			changeState(event, Call.State.IncomingRejected);
		}

		public static void close(CallEvent event) {
			changeState(event, Call.State.Terminated);
		}

		// calls the app places (deep links, the dialer).
		private static long sNextCallId = 1;

		/**
		 * Places a call to the number (or SIP address) with the dial action: the engine knows it as
		 * trying. Returns the call's event.
		 */
		public static synchronized CallEvent newCall(String number, DialAction dialAction) {
			CallEvent event = new CallEvent(sNextCallId++, Registration.getDefaultAccountId(),
					new RemoteUser(number, number), CallEvent.DIRECTION_OUTGOING); // no contact matched: the number is the name
			LOG.info("Calling %s (%s) as event %d", number, dialAction, event.getEventId());
			add(event, Call.State.Trying);
			return event;
		}
	}

	/** The engine's status notification and the push messages handed to it. */
	public static final class Notifications {
		private static volatile Notification sCurrent;

		private Notifications() {
		}

		static void clear() {
			sCurrent = null;
			Push.sHandled.clear();
		}

		/** The notification the engine's foreground service shows from now on. */
		public static void update(Notification notification) {
			sCurrent = notification;
		}

		public static Notification getCurrent() {
			return sCurrent;
		}

		public static final class Push {
			private static final List<Xml> sHandled = Collections.synchronizedList(new ArrayList<>());

			private Push() {
			}

			/** Hands a push message to the engine, which processes it (high priority at once). */
			public static void handle(Xml message, boolean highPriority) {
				LOG.info("Push message %s (high priority: %s)", message.getName(), highPriority);
				sHandled.add(message);
			}

			public static List<Xml> getHandled() {
				return new ArrayList<>(sHandled);
			}
		}
	}

	/**
	 * The engine's provisioning: an {@code <provisioning>} element whose {@code <account>} children
	 * become accounts and whose other children become settings (element name = setting name,
	 * text = value). External provisioning is held until it is processed.
	 */
	public static final class Provisioning {
		private static Xml sPendingExternal;
		private static Xml sPendingGlobal;
		private static int sCount;
		private static boolean sInitialContext;
		private static final Set<String> sProvisioned = new LinkedHashSet<>();

		private Provisioning() {
		}

		static synchronized void clear() {
			sPendingExternal = null;
			sPendingGlobal = null;
			sCount = 0;
			sInitialContext = false;
			sProvisioned.clear();
			cz.dorvezo.libsoftphone.translations.StringsLoader.getInstance().clear();
		}

		public static synchronized void setExternal(Xml provisioning) {
			sPendingExternal = provisioning;
		}

		public static synchronized void setGlobalExternal(Xml provisioning) {
			sPendingGlobal = provisioning;
		}

		/** Applies the held external provisioning (global first); false when none was held. */
		public static boolean processPending() {
			Xml global;
			Xml external;
			synchronized (Provisioning.class) {
				global = sPendingGlobal;
				external = sPendingExternal;
				sPendingGlobal = null;
				sPendingExternal = null;
			}
			if (global != null) {
				apply(global);
			}
			if (external != null) {
				apply(external);
			}
			return global != null || external != null;
		}

		/** Applies one provisioning document. */
		public static void apply(Xml provisioning) {
			for (Xml child : provisioning.getChildren()) {
				if ("account".equals(child.getName())) {
					Registration.saveAccount(new AccountXml(child.clone()));
				} else if ("strings".equals(child.getName())) {
					cz.dorvezo.libsoftphone.translations.StringsLoader.getInstance().load(child);
				} else {
					// an empty element is empty text
					String value = child.getValue() == null ? "" : child.getValue();
					boolean had = Settings.hasValue(child.getName());
					Object old = Settings.getValue(child.getName());
					Settings.setValue(child.getName(), value);
					synchronized (Provisioning.class) {
						sProvisioned.add(child.getName());
					}
					if (!had || !java.util.Objects.equals(old, value)) {
						Settings.onChanged(child.getName());
					}
				}
			}
			synchronized (Provisioning.class) {
				sCount++;
			}
		}

		/** Number of provisioning documents applied since the SDK started. */
		public static synchronized int getCount() {
			return sCount;
		}

		/** Forgets every provisioned setting and account. */
		public static void clearAll() {
			List<String> names;
			synchronized (Provisioning.class) {
				names = new ArrayList<>(sProvisioned);
				sProvisioned.clear();
				sCount = 0;
			}
			for (String name : names) {
				Settings.removeValue(name);
				Settings.onChanged(name);
			}
			for (String id : Registration.getAccounts()) {
				Registration.deleteAccount(id);
			}
		}

		public static synchronized void setInitialContext(boolean created) {
			sInitialContext = created;
		}

		public static synchronized boolean hasInitialContext() {
			return sInitialContext;
		}
	}
}
