/*
 * Decides which rule items may still be added to a rule, given the items already selected and the
 * list type. The base check refuses an item that is an instance of any selected item's class,
 * which keeps a kind from being picked twice. Each nested interface calls super and then adds one
 * condition. LocationRuleAvailability builds on NotIncomingCall, so it stacks two extra
 * conditions.
 */
package cz.dorvezo.data.nrewrite

import cz.dorvezo.libsoftphone.permission.Permission
import cz.dorvezo.preferences.GuiPreferences
import cz.dorvezo.util.Permissions

interface RuleItemAvailability {

    /**
     * Returns true if this item is allowed according to all currently select items and the list input type.
     */
    fun isAvailable(type: Int, currentSelect: Collection<RuleItem>): Boolean {
        // An empty selection passes this base check, but subinterfaces can still refuse the item.
        if (currentSelect.isEmpty()) {
            return true
        }

        for (item in currentSelect) {
            // A selected item of the same class, or of a superclass of this one, blocks it.
            if (item.javaClass.isInstance(this)) {
                return false
            }
        }

        return true
    }

    interface IncomingCall : RuleItemAvailability {
        override fun isAvailable(type: Int, currentSelect: Collection<RuleItem>): Boolean {
            return super.isAvailable(type, currentSelect) && type == RuleItem.TYPE_INCOMING
        }
    }

    interface DialOut : RuleItemAvailability {
        override fun isAvailable(type: Int, currentSelect: Collection<RuleItem>): Boolean {
            // Excluded from both incoming and rewrite lists, so TYPE_REWRITE returns false even
            // with an empty selection.
            return super.isAvailable(type, currentSelect) && type != RuleItem.TYPE_INCOMING && type != RuleItem.TYPE_REWRITE
        }
    }

    interface NotIncomingCall : RuleItemAvailability {
        override fun isAvailable(type: Int, currentSelect: Collection<RuleItem>): Boolean {
            return super.isAvailable(type, currentSelect) && type != RuleItem.TYPE_INCOMING
        }
    }

    interface Recording : RuleItemAvailability {
        override fun isAvailable(type: Int, currentSelect: Collection<RuleItem>): Boolean {
            // The preference is read on every call, so disabling recording hides the item the next
            // time availability is checked.
            return super.isAvailable(type, currentSelect) && !GuiPreferences.instance().recordingDisabled.get()
        }
    }

    interface Prefix : RuleItemAvailability {
        override fun isAvailable(type: Int, currentSelect: Collection<RuleItem>): Boolean {
            // Needs a StartWith, DoesNotStartWith, Equals or Contains condition already selected,
            // so an empty selection returns false.
            return super.isAvailable(type, currentSelect) && !currentSelect.isEmpty() &&
                    currentSelect.any { it is RuleCondition.StartWith || it is RuleCondition.DoesNotStartWith || it is RuleCondition.Equals || it is RuleCondition.Contains }
        }
    }

    interface NotPrefix : RuleItemAvailability {
        override fun isAvailable(type: Int, currentSelect: Collection<RuleItem>): Boolean {
            // The inverse of Prefix: blocked as soon as any of those four conditions is selected.
            return super.isAvailable(type, currentSelect) && (currentSelect.isEmpty() ||
                    currentSelect.all { it !is RuleCondition.StartWith && it !is RuleCondition.DoesNotStartWith && it !is RuleCondition.Equals && it !is RuleCondition.Contains })
        }
    }

    interface NotLength : RuleItemAvailability {
        override fun isAvailable(type: Int, currentSelect: Collection<RuleItem>): Boolean {
            // Blocked once a ShorterThen or LongerThen condition is selected.
            return super.isAvailable(type, currentSelect) && (currentSelect.isEmpty() ||
                    currentSelect.all { it !is RuleCondition.ShorterThen && it !is RuleCondition.LongerThen })
        }
    }

    interface NotLengthEquals : RuleItemAvailability {
        override fun isAvailable(type: Int, currentSelect: Collection<RuleItem>): Boolean {
            return super.isAvailable(type, currentSelect) && (currentSelect.isEmpty() ||
                    currentSelect.all { it !is RuleCondition.LengthEquals })
        }
    }

    /**
     * Available only when the manifest declares all location permissions.
     */
    interface LocationRuleAvailability : RuleItemAvailability.NotIncomingCall {

        /**
         * Every location permission string must be declared in the manifest, not just one of them.
         */
        override fun isAvailable(type: Int, currentSelect: Collection<RuleItem>): Boolean {

            return super.isAvailable(type, currentSelect)
                    && Permission.getManifestPermissions().containsAll(Permissions.LOCATION.getPermissionStrings().toList())
        }

    }
}
