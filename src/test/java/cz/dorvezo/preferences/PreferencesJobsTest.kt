/*
 * Covers the background jobs of CloudphonePreferences. These are typed keys over stored settings,
 * the decision on incoming calls, account editing and forwarding exceptions to crash tracking.
 * They also include the upkeep routines that bring the incoming-calls mode, telephony integration,
 * echo suppression, reject phrase and reset modes into agreeing states. Values reach the
 * preferences through Instance.Provisioning, Instance.Registration or key setters. Reactions to
 * changes run on the main looper, so most checks drain it before asserting. Results are read from
 * the keys themselves and from side effects: started activities, component enabled state and the
 * crash-tracking recorder.
 */
package cz.dorvezo.preferences

import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Looper
import android.telecom.TelecomManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Xml
import cz.dorvezo.forms.activity.AccountActivity
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.account.AccountXml
import cz.dorvezo.libsoftphone.event.CallEvent
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.reset.ResetMode
import cz.dorvezo.softphone.app.HomeActivity
import cz.dorvezo.softphone.content.receiver.IncomingGsmCallReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PreferencesJobsTest {
    /**
     * A getter, so each access asks CloudphonePreferences.instance() afresh instead of holding one
     * object across Instance.terminate().
     */
    private val prefs get() = CloudphonePreferences.instance()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Builds an account element whose children are id plus each given name and value; a later pair
     * with the same name replaces the earlier entry in the map.
     */
    private fun account(id: String, vararg values: Pair<String, String>): AccountXml =
        AccountXml(Xml.toXml("account", mapOf("id" to id) + values))

    @Test
    fun typedAccessReadsStoredNamesAndFailsWithoutSdk() {
        // provisioning writes the stored name "norec" as text; the key reads it as Boolean
        Instance.Provisioning.apply(Xml.toXml("provisioning", mapOf("norec" to "1", "maxAccounts" to "3")))
        assertTrue(prefs.recordingDisabled.get())
        // maxAccounts parses the stored text "3" into an Int.
        assertEquals(3, prefs.maxAccounts.get())
        // reset() drops the provisioned value, so the key falls back to its default, 1 in this
        // app.
        prefs.maxAccounts.reset()
        assertEquals(1, prefs.maxAccounts.get())

        // After terminate the GUI preferences are gone: peekInstance gives null, and instance()
        // throws an IllegalStateException whose message is checked word for word.
        Instance.terminate()
        assertNull(GuiPreferences.peekInstance())
        assertEquals("Null context", assertThrows(IllegalStateException::class.java) { GuiPreferences.instance() }.message)
    }

    @Test
    fun incomingEventRejectedOnlyDuringActiveCallWithRejectBehavior() {
        // canAcceptIncomingEvent gives 1 only when the behaviour is reject and the telecom shadow
        // reports a call in progress; with either condition missing it gives 0.
        val event = CallEvent(7, "acc", null, CallEvent.DIRECTION_INCOMING)
        prefs.sipCallInterruptionBehavior.set("reject")
        assertEquals(0, prefs.canAcceptIncomingEvent(event))
        val telecom = AndroidUtil.getContext().getSystemService(TelecomManager::class.java)
        shadowOf(telecom).setIsInCall(true)
        assertEquals(1, prefs.canAcceptIncomingEvent(event))
        prefs.sipCallInterruptionBehavior.set("ignore")
        assertEquals(0, prefs.canAcceptIncomingEvent(event))
    }

    @Test
    fun editAccountOpensImportedAccountInModeZeroOnceAnActivityIsActive() {
        // Before any activity exists, neither editAccount call starts anything; the unknown id
        // must never start one, as the final null check shows.
        Instance.Registration.saveAccount(account("a1", "importPending" to "1"))
        prefs.editAccount("a1")
        prefs.editAccount("unknown")
        // Only once AccountActivity is set up and the looper has run is the pending edit carried
        // out.
        val activity = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("a1", started.getStringExtra(AccountActivity.EXTRA_ACCOUNT_ID))
        // -1 is the fallback, so a missing mode extra would fail the check against 0.
        assertEquals(0, started.getIntExtra(AccountActivity.EXTRA_MODE, -1))
        // Opening the account also sets the shared HomeActivity.newAccountShown flag.
        assertTrue(HomeActivity.newAccountShown)
        assertNull(shadowOf(activity).nextStartedActivity)
        // An account that was never saved yields no settings intent.
        assertNull(prefs.getAccountSettingsIntent(account("a2")))
    }

    @Test
    fun engineExceptionsReachTrackingOnTheMainThread() {
        val error = IllegalStateException("engine")
        // logException only posts the recording, so nothing reaches the recorder until the main
        // looper drains.
        prefs.logException(error)
        assertFalse(FirebaseCrashlytics.getInstance().recordedExceptions.contains(error))
        idle()
        assertTrue(FirebaseCrashlytics.getInstance().recordedExceptions.contains(error))

        // what a listener throws while the engine reports a change is handed over the same way
        val thrown = IllegalStateException("listener")
        Listeners.add(Listeners.OnSettingsChanged { throw thrown })
        // Changing a key notifies the settings listeners; that is what makes the listener added
        // above throw.
        prefs.echoSuppression.set(true)
        idle()
        assertTrue(FirebaseCrashlytics.getInstance().recordedExceptions.contains(thrown))
    }

    @Test
    fun pushIncomingCallsModeFallsBackWithoutPlayServices() {
        // With the global mode on push and two accounts, one on push and one on keepAwake,
        // ensureICMInValidState moves the global mode to keepAwake. It rewrites the push account's
        // icm to auto with origin gui and leaves the keepAwake account as it was.
        prefs.incomingCallsMode.set("push")
        Instance.Registration.saveAccount(account("p", "icm" to "push"))
        Instance.Registration.saveAccount(account("k", "icm" to "keepAwake"))
        prefs.ensureICMInValidState()
        assertEquals("keepAwake", prefs.incomingCallsMode.get())
        assertEquals("auto", Instance.Registration.getAccount("p")!!.getString("icm"))
        assertEquals("gui", Instance.Registration.getAccount("p")!!.xml.getChild("icm").getAttribute("origin"))
        assertEquals("keepAwake", Instance.Registration.getAccount("k")!!.getString("icm"))
    }

    @Test
    fun telephonyUpkeepTurnsIntegrationOffAndEnablesGsmReceiverWhereUnsupported() {
        val context = AndroidUtil.getContext()
        // Telephony is present but the connection service is not, so upkeep turns managed call
        // integration off and enables IncomingGsmCallReceiver through the package manager.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_CONNECTION_SERVICE, false)
        prefs.callIntegrationMode.set("managed")
        prefs.ensureTelephonyComponentsInValidState()
        assertEquals("off", prefs.callIntegrationMode.get())
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            context.packageManager.getComponentEnabledSetting(ComponentName(context, IncomingGsmCallReceiver::class.java)))
    }

    @Test
    fun settingsChangesSanitizeEchoSuppressionAndRejectPhrase() {
        prefs.echoSuppression.set(true)
        idle()
        assertTrue(prefs.echoSuppression.get())
        // A sampling override of 44100 conflicts with echo suppression; once the change listener
        // runs, suppression is off.
        prefs.samplingRateOverride.set(44100)
        idle()
        assertFalse(prefs.echoSuppression.get())

        // enabling echo suppression resets an incompatible override to the compatible default
        prefs.echoSuppression.set(true)
        idle()
        assertTrue(prefs.echoSuppression.get())
        assertEquals(16000, prefs.samplingRateOverride.get())

        // The phrase is derived from the code on each change: 603 gives Decline and 486 gives Busy
        // Here, the SIP reason phrases for those codes.
        prefs.rejectEverywhereCode.set("603")
        idle()
        assertEquals("Decline", prefs.rejectEverywherePhrase.get())
        prefs.rejectEverywhereCode.set("486")
        idle()
        assertEquals("Busy Here", prefs.rejectEverywherePhrase.get())
    }

    @Test
    fun resetModesSkipBlankAndUnknownEntriesAndEmptyElementsReadEmpty() {
        // Entries are split on commas and trimmed. Blanks and unknown names are dropped, and the
        // repeated reset counts once, which leaves Logout then Reset in input order.
        Instance.Provisioning.apply(Xml.toXml("provisioning", mapOf("resetModes" to "logout,, bogus,reset, reset", "provCode" to "c1")))
        idle()
        assertEquals(listOf(ResetMode.Logout, ResetMode.Reset), prefs.getResetModes())

        // A self-closing element and an empty element both read as empty text: no reset modes, and
        // the cloud_id custom key follows provCode to the empty string.
        Instance.Provisioning.apply(Xml.parse("<provisioning><resetModes/><provCode></provCode></provisioning>"))
        idle()
        assertEquals(emptyList<ResetMode>(), prefs.getResetModes())
        assertEquals("", FirebaseCrashlytics.getInstance().customKeys["cloud_id"])
    }
}
