package cz.dorvezo.softphone.app

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the softphone's own screens.
 */
open class SoftphoneActivity : AppCompatActivity()
