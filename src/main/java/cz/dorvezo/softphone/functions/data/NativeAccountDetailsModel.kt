package cz.dorvezo.softphone.functions.data

import cz.dorvezo.ali.JNI
import cz.dorvezo.ali.belts.BeltJNI
import cz.dorvezo.util.RecursiveAutoCloseable

/**
 * The account details' custom buttons, one per slot.
 */
data class NativeAccountDetailsModel @JNI constructor(
    val buttons: Map<AccountDetailsSlot, BeltJNI<NativeFunctionsButton>>
) : RecursiveAutoCloseable
