/*
 * Resolves placeholders with no account context: both calls pass only the placeholder text to the
 * native service, with null XML and null parameters.
 */
package cz.dorvezo.placeholder.service

import androidx.annotation.Keep
import cz.dorvezo.belts.asFlow
import cz.dorvezo.placeholder.service.jni.NativePlaceholderService
import cz.dorvezo.startup.ApplicationServices
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Keep
class CloudphoneInitialPlaceholderServiveImpl : ApplicationServices.ServiceImpl(),
                                                 InitialPlaceholderService {
    override fun replace(placeholder: String): String {
        return NativePlaceholderService.replace(placeholder = placeholder, xml = null, null)
    }

    override fun observeReplace(placeholder: String): Flow<String> {
        val flow = NativePlaceholderService
            .replaceOnBelt(placeholder = placeholder, xml = null, null)
            .asFlow()
        // A null emission from the belt is replaced by the original placeholder, so collectors
        // always receive a non-null string.
        return flow.map { it ?: placeholder }
    }
}
