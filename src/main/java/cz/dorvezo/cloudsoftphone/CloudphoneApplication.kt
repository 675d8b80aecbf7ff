package cz.dorvezo.cloudsoftphone

import android.app.Application
import cz.dorvezo.startup.Embryo

/**
 * The cloud softphone's Application: starts the program.
 */
class CloudphoneApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Embryo.start(this)
    }
}
