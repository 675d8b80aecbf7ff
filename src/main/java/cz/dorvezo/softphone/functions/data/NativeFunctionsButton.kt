package cz.dorvezo.softphone.functions.data

import cz.dorvezo.ali.JNI

/**
 * A custom button as the engine describes it: the function it runs and its label.
 */
data class NativeFunctionsButton @JNI constructor(
    @get:JNI val functionId: String,
    @get:JNI val title: String,
    @get:JNI val enabled: Boolean,
)
