package cz.dorvezo.softphone.app

import cz.dorvezo.app.Activity

/**
 * Base of the softphone's own screens.
 */
open class SoftphoneActivity : Activity()
