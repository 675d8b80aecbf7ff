/*
 * Holds the home bar buttons, at most one per slot, in a closeable model built through JNI.
 */
package cz.dorvezo.softphone.functions.data

import cz.dorvezo.ali.JNI
import cz.dorvezo.ali.belts.BeltJNI
import cz.dorvezo.util.RecursiveAutoCloseable

data class NativeHomeBarModel @JNI constructor(
    val buttons: Map<HomeBarSlot, BeltJNI<NativeFunctionsButton>>
) : RecursiveAutoCloseable
