/*
 * Small collection helpers for lookups by key, bounded sublists, stack creation, instance search
 * and key filtering.
 */
package cz.dorvezo.android.commonsKt

fun <K, V> Map<K, V>.firstValueByKeyOrNull(
    predicate: (key: K) -> Boolean
): V? = filterKeys(predicate).values.firstOrNull()

fun <K, V> Map<K, V>.firstKeyByKeyOrNull(
    predicate: (key: K) -> Boolean
): K? = filterKeys(predicate).keys.firstOrNull()

/**
 * Only the bounds are clamped: on a three-element list, clampedSubList(-2, 10) becomes subList(0,
 * 3).
 */
fun <T> List<T>.clampedSubList(fromIndex: Int, toIndex: Int) =
    subList(fromIndex.coerceAtLeast(0), toIndex.coerceAtMost(size))

fun <T> List<T>.ifNotEmpty(action: List<T>.() -> Unit) { if (this.isNotEmpty()) action() }

fun <T> stackOf(vararg elements: T) = ArrayDeque<T>(elements.toList())

inline fun <reified R> Iterable<*>.findInstance(): R? = this.filterIsInstance<R>().firstOrNull()

/**
 * filterKeys tests each key for membership in the list, while filterNotKeys removes keys through a
 * set.
 */
infix fun <K, V> Map<out K, V>.filterKeys(keys: List<K>): Map<K, V> = filterKeys { keys.contains(it) }
infix fun <K, V> Map<out K, V>.filterNotKeys(keys: List<K>): Map<K, V> = this - keys.toSet()
