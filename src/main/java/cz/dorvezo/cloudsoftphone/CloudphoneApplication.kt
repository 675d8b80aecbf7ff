/*
 * Calls Embryo.start from onCreate to start the program. Serves Resources through a
 * ResourcesProvider that is reused while the framework's base Resources stays the same object.
 */
package cz.dorvezo.cloudsoftphone

import android.app.Application
import android.content.res.Resources
import cz.dorvezo.libsoftphone.translations.StringsLoader
import cz.dorvezo.startup.Embryo
import cz.dorvezo.theme.res.ResourcesProvider

/**
 * The cloud softphone's Application: starts the program.
 */
class CloudphoneApplication : Application() {
    private var resourcesProvider: ResourcesProvider? = null

    override fun onCreate() {
        super.onCreate()
        Embryo.start(this)
    }

    /** The app's resources with the strings provisioning customised. */
    override fun getResources(): Resources {
        val base = super.getResources()
        val provider = resourcesProvider
        // Identity, not equality: a new base object gets a new provider, which is stored for the
        // next call.
        if (provider != null && provider.baseResources === base) {
            return provider
        }
        return ResourcesProvider.create(base, StringsLoader.getInstance()).also { resourcesProvider = it }
    }
}
