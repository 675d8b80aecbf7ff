/*
 * Tests which conditions and actions a rule may still take, both through the rule editor screen
 * and through RuleItem.available directly. Availability depends on the rule type, the items
 * already chosen and the recording preference. Choosing an item removes its own kind and can
 * unlock others.
 */
package cz.dorvezo.data.nrewrite

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import cz.dorvezo.forms.activity.RuleEditorActivity
import cz.dorvezo.preferences.GuiPreferences
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RuleItemAvailabilityTest {
    /**
     * Builds the editor for one rule type, passed as an intent extra, and runs it through setup.
     */
    private fun editor(type: Int) = Robolectric.buildActivity(
        RuleEditorActivity::class.java,
        Intent(ApplicationProvider.getApplicationContext(), RuleEditorActivity::class.java)
            .putExtra(RuleEditorActivity.EXTRA_RULE_TYPE, type)
    ).setup().get()

    @Test
    fun pickerHidesSelectedItemsAndOffersPrefixActionsAfterAPrefixCondition() {
        val editor = editor(RuleItem.TYPE_OUTGOING)
        assertTrue(editor.available.any { it is RuleCondition.StartWith })
        // the manifest declares every location permission
        assertTrue(editor.available.any { it is RuleCondition.AtLocation })
        // StripPrefix is offered only after a StartWith condition has been chosen.
        assertFalse(editor.available.contains(RuleAction.StripPrefix))
        editor.select(RuleCondition.StartWith("00"))
        assertFalse(editor.available.any { it is RuleCondition.StartWith })
        assertTrue(editor.available.contains(RuleAction.StripPrefix))
        // Once any condition is chosen, AnyNumber is no longer offered.
        assertFalse(editor.available.contains(RuleCondition.AnyNumber))
    }

    @Test
    fun listTypeLengthAndRecordingRules() {
        val incoming = RuleItem.available(RuleItem.TYPE_INCOMING, emptyList())
        assertTrue(incoming.contains(RuleAction.Reject))
        assertFalse(incoming.contains(RuleAction.DialOut))
        // Incoming rules can reject, but they cannot dial out, pick an account or use a location.
        assertFalse(incoming.any { it is RuleAction.UseAccount || it is RuleCondition.AtLocation })
        assertTrue(RuleItem.available(RuleItem.TYPE_OUTGOING, emptyList()).contains(RuleAction.DialOut))
        assertFalse(RuleItem.available(RuleItem.TYPE_REWRITE, emptyList()).contains(RuleAction.DialOut))
        // A ShorterThen limit of 5 rules out an exact length but still allows a lower bound with
        // LongerThen.
        val shorter = RuleItem.available(RuleItem.TYPE_OUTGOING, listOf(RuleCondition.ShorterThen(5)))
        assertFalse(shorter.any { it is RuleCondition.LengthEquals })
        assertTrue(shorter.any { it is RuleCondition.LongerThen })
        assertTrue(RuleItem.available(RuleItem.TYPE_OUTGOING, emptyList()).contains(RuleAction.Record))
        // With recording disabled, Record drops out of outgoing rules.
        GuiPreferences.instance().recordingDisabled.set(true)
        assertFalse(RuleItem.available(RuleItem.TYPE_OUTGOING, emptyList()).contains(RuleAction.Record))
    }
}
