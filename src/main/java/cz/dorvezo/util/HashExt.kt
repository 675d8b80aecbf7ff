/*
 * Folds a 64-bit SHA-1 value down to 32 bits.
 */
package cz.dorvezo.util

import cz.dorvezo.android.commonsKt.digestSHA1ToLong

/**
 * The SHA-1 digest of [value] folded to an Int: equal values give equal results.
 */
fun digestSHA1ToInt(value: String): Int {
    val digest = value.digestSHA1ToLong()
    // XORs the high half into the low one: 0x00000001_00000002 gives 3.
    return (digest xor (digest ushr 32)).toInt()
}
