package cz.dorvezo.softphone.functions.data

import cz.dorvezo.ali.JNI
import cz.dorvezo.libsoftphone.data.AssetRequest

/**
 * A custom button as the engine describes it: the function it runs, its label and its icon.
 */
data class NativeFunctionsButton @JNI constructor(
    @get:JNI val functionId: String,
    @get:JNI val title: String,
    @get:JNI val enabled: Boolean,
    @get:JNI val icon: AssetRequest? = null,
)
