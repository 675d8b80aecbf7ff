package cz.dorvezo.preferences

import cz.dorvezo.libsoftphone.Preferences

/**
 * The SDK's preferences with the video part.
 */
abstract class VideoPreferences : Preferences()
