/*
 * actions starts with primary, then the others in the given order, keeping any duplicates.
 */
package cz.dorvezo.libsoftphone.data

/**
 * The dial actions a call button offers; [primary] is the one a tap performs.
 */
class DialActionSet(val primary: DialAction, vararg others: DialAction) {
    val actions: List<DialAction> = listOf(primary) + others
}
