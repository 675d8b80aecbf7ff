package cz.dorvezo.softphone.functions.data

import cz.dorvezo.libsoftphone.assets.ImageAssetDescriptor

/**
 * A custom button as a screen shows it.
 */
data class FunctionsButtonInfo(
    val functionId: String,
    val title: String,
    val enabled: Boolean,
    val icon: ImageAssetDescriptor? = null,
)
