/*
 * Models the pieces of a number-rewriting rule as a closed set of conditions and actions, each
 * with a display title and the isAvailable check it gets through RuleItemAvailability. Some pieces
 * also implement a more specific RuleItemAvailability subtype next to their base class. available
 * runs the fixed list from all() through that check, given the rule's list type and the pieces
 * already picked.
 */
package cz.dorvezo.data.nrewrite

/**
 * A part of a number-rewriting rule: a condition the number must meet or an action taken on it.
 * Which parts the editor offers depends on the rule's list type and on the parts already chosen.
 */
interface RuleItem : RuleItemAvailability {
    val title: String

    /**
     * The list types are plain ints 0, 1 and 2 and reach each piece as available's type argument.
     * available calls all() afresh on every call, so it returns a new list in the order all()
     * gives, conditions before actions.
     */
    companion object {
        /** Rules rewriting a dialled number. */
        const val TYPE_REWRITE = 0
        /** Rules for incoming calls. */
        const val TYPE_INCOMING = 1
        /** Rules for outgoing calls. */
        const val TYPE_OUTGOING = 2

        /** One of each part, as the editor's picker offers them. */
        fun all(): List<RuleItem> = listOf(
            RuleCondition.StartWith(""), RuleCondition.DoesNotStartWith(""), RuleCondition.Equals(""),
            RuleCondition.Contains(""), RuleCondition.ShorterThen(0), RuleCondition.LongerThen(0),
            RuleCondition.LengthEquals(0), RuleCondition.AnyNumber, RuleCondition.AtLocation(""),
            RuleCondition.FromNumber(""),
            RuleAction.StripPrefix, RuleAction.AddPrefix(""), RuleAction.DialOut, RuleAction.Record,
            RuleAction.Reject, RuleAction.UseAccount(""),
        )

        /** The parts the picker offers to a rule of list TYPE with SELECTED chosen. */
        @JvmStatic
        fun available(type: Int, selected: Collection<RuleItem>): List<RuleItem> =
            all().filter { it.isAvailable(type, selected) }
    }
}

/** What the number must meet. */
sealed class RuleCondition(override val title: String) : RuleItem {
    /**
     * Data classes compare by their values, so two StartWith pieces with equal prefixes are equal.
     * AnyNumber, StripPrefix, DialOut, Record and Reject are data objects with a single instance
     * each.
     */
    data class StartWith(val prefix: String) : RuleCondition("Starts with")
    data class DoesNotStartWith(val prefix: String) : RuleCondition("Does not start with")
    data class Equals(val number: String) : RuleCondition("Equals")
    data class Contains(val text: String) : RuleCondition("Contains")
    data class ShorterThen(val length: Int) : RuleCondition("Shorter than"), RuleItemAvailability.NotLengthEquals
    data class LongerThen(val length: Int) : RuleCondition("Longer than"), RuleItemAvailability.NotLengthEquals
    data class LengthEquals(val length: Int) : RuleCondition("Length equals"), RuleItemAvailability.NotLength
    data object AnyNumber : RuleCondition("Any number"), RuleItemAvailability.NotPrefix
    data class AtLocation(val area: String) : RuleCondition("At location"), RuleItemAvailability.LocationRuleAvailability
    /**
     * FromNumber, and Reject among the actions, both carry the IncomingCall subtype, while
     * UseAccount carries NotIncomingCall.
     */
    data class FromNumber(val number: String) : RuleCondition("Caller is"), RuleItemAvailability.IncomingCall
}

/** What is done with the number. */
sealed class RuleAction(override val title: String) : RuleItem {
    data object StripPrefix : RuleAction("Strip the matched prefix"), RuleItemAvailability.Prefix
    data class AddPrefix(val prefix: String) : RuleAction("Add prefix")
    data object DialOut : RuleAction("Dial out through the mobile network"), RuleItemAvailability.DialOut
    data object Record : RuleAction("Record the call"), RuleItemAvailability.Recording
    data object Reject : RuleAction("Reject the call"), RuleItemAvailability.IncomingCall
    data class UseAccount(val accountId: String) : RuleAction("Use account"), RuleItemAvailability.NotIncomingCall
}
