package cz.dorvezo.browser.service.urlcommand

import android.content.Intent
import android.net.Uri
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel

/**
 * Implementations return false for URIs they cannot handle. A command-scheme URI carries its app
 * path either in the _cmd parameter or in its own path.
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Init)
interface UrlCommandService : ApplicationServices.Service {

    /**
     * Tries to parse given [uri] and execute the command. If the [uri] is not valid command URI,
     * returns false and tries nothing.
     *
     * @return true if the command was processed, false otherwise
     */
    fun tryHandleCommand(uri: Uri): Boolean

    /**
     * Encodes the smart link and contructs intent to handle it as uri.
     *
     * @return intent to handle the smart link as command.
     * Returns null if app does not support deeplinks or it does not support command [Type] deeplink.
     */
    fun createCommandURIIntentForSmartLink(smartLink: String): Intent?
}
