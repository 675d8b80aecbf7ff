/*
 * Drives the settings and preferences forms as a user would. Each screen is a PreferencesActivity
 * built for a named form; items are found by key and their views clicked. The test then checks the
 * stored setting, the activity started next, or an item's visibility. The call integration switch
 * moves between bestEffort and managed, opens the wizard when managed lacks permissions, stays put
 * during a call, and remembers the earlier mode across screens. Form conditions decide visibility
 * from the app version, the business flag and whether a backup file exists.
 */
package cz.dorvezo.forms

import android.content.Intent
import android.net.Uri
import cz.dorvezo.browser.service.urlcommand.UrlCommandService
import cz.dorvezo.libsoftphone.data.Call
import cz.dorvezo.libsoftphone.event.CallEvent
import cz.dorvezo.preferences.GuiSoftphonePreferences
import cz.dorvezo.startup.Embryo
import cz.dorvezo.wizard.WizardActivity
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.test.core.app.ApplicationProvider
import cz.dorvezo.data.nrewrite.RuleAction
import cz.dorvezo.data.nrewrite.RuleItem
import cz.dorvezo.forms.activity.PreferencesActivity
import cz.dorvezo.forms.activity.RuleEditorActivity
import cz.dorvezo.forms.fragment.BackupActionFragment
import cz.dorvezo.forms.presenter.CallIntegrationPresenter
import cz.dorvezo.forms.widget.BackupWidget
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.telecom.TelecomUtil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PreferencesActivityTest {
    private val app = ApplicationProvider.getApplicationContext<android.content.Context>()

    /**
     * The form name extra chooses which form the screen loads, and setup() brings it to the
     * resumed state.
     */
    private fun open(form: String): PreferencesActivity {
        val intent = Intent(app, PreferencesActivity::class.java).putExtra(PreferencesActivity.EXTRA_FORM_NAME, form)
        return Robolectric.buildActivity(PreferencesActivity::class.java, intent).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun settingsCommandOpensTheCallIntegrationSwitch() {
        // The Telecom connection service feature must be present for call integration to be
        // offered.
        shadowOf(app.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_CONNECTION_SERVICE, true)
        Instance.Settings.setValue("callIntegrationMode", "bestEffort")
        // The app:settings command is handled by starting the settings screen, which is read back
        // from the recorded intents.
        assertTrue(Embryo.getService(UrlCommandService::class.java).tryHandleCommand(Uri.parse("app:settings")))
        val intent = shadowOf(app as android.app.Application).nextStartedActivity
        val activity = Robolectric.buildActivity(PreferencesActivity::class.java, intent).setup().get()
        assertEquals(app.getString(cz.dorvezo.gui.R.string.settings), activity.title)
        val switch = activity.form.findItem("callIntegrationMode").getView(activity) as SwitchCompat
        // bestEffort shows as off; only managed shows as on.
        assertFalse(switch.isChecked)
        switch.performClick()
        assertEquals("managed", GuiSoftphonePreferences.instance().callIntegrationMode.get())
        // "managed" lacks the phone permission here: the wizard opens to ask for it
        assertEquals(WizardActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        switch.performClick()
        // Switching off restores the mode held before the switch was turned on.
        assertEquals("bestEffort", GuiSoftphonePreferences.instance().callIntegrationMode.get())
        // no change while a call is going on
        Instance.Calls.add(CallEvent(1, "acc", cz.dorvezo.libsoftphone.event.RemoteUser("sip:bob@pbx", "Bob"), CallEvent.DIRECTION_OUTGOING), Call.State.Established)
        switch.performClick()
        // During an established call the click is refused and the switch stays off.
        assertFalse(switch.isChecked)
        assertEquals("bestEffort", GuiSoftphonePreferences.instance().callIntegrationMode.get())
    }

    @Test
    fun callIntegrationOffOnAReopenedScreenRestoresTheModeBeforeOn() {
        shadowOf(app.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_CONNECTION_SERVICE, true)
        Instance.Settings.setValue("callIntegrationMode", "bestEffort")
        // Each call builds a fresh screen, so the mode to restore cannot live only in one screen's
        // state.
        fun switch() = open("settings").let { it.form.findItem("callIntegrationMode").getView(it) as SwitchCompat }
        switch().performClick() // on
        switch().performClick() // off, after the settings screen opened again
        assertEquals("bestEffort", GuiSoftphonePreferences.instance().callIntegrationMode.get())
    }

    @Test
    fun callIntegrationOnAsksForWhatManagedLacksAndOffLeavesNoSystemAccount() {
        shadowOf(app.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_CONNECTION_SERVICE, true)
        // Starting Embryo after the feature is set lets services that look for Telecom at startup
        // see it.
        Embryo.start(app) // the program again, on a device with Telecom
        Instance.Settings.setValue("callIntegrationMode", "bestEffort")
        val activity = open("settings")
        val switch = activity.form.findItem("callIntegrationMode").getView(activity) as SwitchCompat
        // Each pass turns the switch on, opens the wizard from the recorded request and presses
        // next so it asks for permissions. It then optionally grants what was asked plus
        // BLUETOOTH_CONNECT, closes the wizard and feeds a cancelled result back to the screen.
        for (grant in listOf(false, true)) { // denied, then a second opening asks again and is granted
            switch.performClick()
            val opened = shadowOf(activity).nextStartedActivityForResult.intent
            val wizard = Robolectric.buildActivity(WizardActivity::class.java, opened).setup()
            wizard.get().findViewById<android.view.View>(cz.dorvezo.gui.R.id.wizard_next).performClick()
            val asked = shadowOf(wizard.get()).lastRequestedPermission.requestedPermissions
            if (grant) shadowOf(app as android.app.Application).grantPermissions(*asked, android.Manifest.permission.BLUETOOTH_CONNECT)
            wizard.destroy()
            // The result is cancelled even when permissions were granted, so the screen must check
            // them itself instead of relying on the result code.
            shadowOf(activity).receiveResult(opened, android.app.Activity.RESULT_CANCELED, null)
            // registered as the wizard closes, without a restart, once granted
            assertEquals(grant, TelecomUtil.findSystemManagedPhoneAccountHandle(app).isPresent)
            assertEquals(grant, CallIntegrationPresenter(app).areRequirementsSatisfied())
            // Turning off on each pass lets the next pass start from bestEffort again, and the
            // final check shows that off removes the system-managed phone account.
            switch.performClick() // off
        }
        assertFalse(TelecomUtil.findSystemManagedPhoneAccountHandle(app).isPresent)
    }

    @Test
    fun preferencesSwitchStoresItsKeyAndRowsOpenTheirScreens() {
        val activity = open("preferences")
        assertEquals("Preferences", activity.title)
        val norec = activity.form.findItem("norec").getView(activity) as SwitchCompat
        assertFalse(norec.isChecked)
        norec.performClick()
        assertEquals(true, Instance.Settings.getValue("norec"))
        // norec is the same preference that removes Record from rule availability.
        assertFalse(RuleItem.available(RuleItem.TYPE_OUTGOING, emptyList()).contains(RuleAction.Record))
        (activity.form.findItem("incomingRules").getView(activity) as TextView).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(RuleEditorActivity::class.java.name, next.component!!.className)
        // The incoming rules row opens the rule editor with the incoming type extra.
        assertEquals(RuleItem.TYPE_INCOMING, next.getIntExtra(RuleEditorActivity.EXTRA_RULE_TYPE, -1))
    }

    @Test
    fun conditionsHideTheirItems() {
        fun visible(condition: String): Boolean {
            // A bare item is created, a condition is attached to it, and its visibility is read
            // back.
            val item = Form.createItem(JSONObject("{\"type\":\"item\",\"title\":\"x\"}"))
            Form.createCondition(JSONObject(condition)).attach(item)
            return item.isVisible
        }
        // The three conditions pin the version to 25.3.79: a minimum above it hides the item, an
        // equal minimum and maximum show it, and a maximum below it hides it.
        assertFalse(visible("{\"type\":\"VersionCondition\",\"minimum\":\"25.3.80\"}"))
        assertTrue(visible("{\"type\":\"VersionCondition\",\"minimum\":\"25.3.79\",\"maximum\":\"25.3.79\"}"))
        assertFalse(visible("{\"type\":\"VersionCondition\",\"maximum\":\"25.3.78\"}"))
        assertFalse(open("settings").form.findItem("addons").isVisible)
        // addons appears only when isBusiness is true and the screen is opened after the change.
        Instance.Settings.setValue("isBusiness", true)
        val settings = open("settings")
        assertTrue(settings.form.findItem("addons").isVisible)
        assertTrue(settings.form.findItem("whatsNew").isVisible)
    }

    @Test
    fun backupItemShowsWhileABackupExistsAndDeleteHidesIt() {
        cz.dorvezo.clearFileProviderRoots()
        assertFalse(open("settings").form.findItem("eventHistoryBackup").isVisible)
        // The backup item shows only while this file exists, so the file is written before the
        // second screen opens.
        val backup = File(File(app.filesDir, "backup"), "eventHistory.xml").apply { parentFile!!.mkdirs(); writeText("<history/>") }
        val activity = open("settings")
        val item = activity.form.findItem("eventHistoryBackup")
        assertTrue(item.isVisible)
        // Taps the item to open the action sheet, then taps the row at the given action position.
        // The looper is drained after each step so the fragment and its effects exist.
        fun choose(action: Int): BackupActionFragment {
            item.getView(activity).performClick()
            idle()
            val sheet = activity.supportFragmentManager.findFragmentByTag(BackupWidget.TAG) as BackupActionFragment
            val list = sheet.view as ListView
            list.performItemClick(list, action, 0)
            idle()
            return sheet
        }
        choose(BackupActionFragment.ACTION_SHARE)
        val chooser = shadowOf(activity).nextStartedActivity
        // The chooser wraps the send intent, which carries the backup as a content stream that can
        // be read back through the resolver.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/plain", send.type)
        val shared = send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        assertEquals("<history/>", app.contentResolver.openInputStream(shared)!!.reader().readText())
        // Restore asks for confirmation first; dismissing the dialog means nothing is restored.
        choose(BackupActionFragment.ACTION_RESTORE)
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.dismiss()
        val sheet = choose(BackupActionFragment.ACTION_DELETE)
        assertFalse(backup.exists())
        assertFalse(item.isVisible)
        // The sheet counts as closed whether its dialog was released or only hidden.
        assertTrue((sheet as DialogFragment).dialog == null || !sheet.dialog!!.isShowing)
    }
}
