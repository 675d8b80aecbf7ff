package cz.dorvezo.softphone.functions.data

import cz.dorvezo.ali.JNI
import cz.dorvezo.ali.belts.BeltJNI
import cz.dorvezo.util.RecursiveAutoCloseable

/**
 * The call screen's custom buttons, one per slot.
 */
data class NativeCallScreenModel @JNI constructor(
    val buttons: Map<CallScreenSlot, BeltJNI<NativeFunctionsButton>>
) : RecursiveAutoCloseable
