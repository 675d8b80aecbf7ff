/*
 * Resolves placeholders in an account's context. Each call uses the request's account XML, or else
 * the default account's XML, and passes it to the native service with a HashMap copy of any
 * parameters. The one-shot call returns the native string, while the observing call adapts the
 * native belt to a Flow.
 */
package cz.dorvezo.placeholder.service

import androidx.annotation.Keep
import cz.dorvezo.belts.asFlow
import cz.dorvezo.placeholder.service.jni.NativePlaceholderService
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.util.AccountExt
import kotlin.jvm.optionals.getOrDefault
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Keep
open class GuiPlaceholderServiceImpl : ApplicationServices.ServiceImpl(),
                                       PlaceholderService {
    @Keep
    override fun replace(request: PlaceholderService.ReplacementRequest): String {
        // getOrDefault(null) gives a null XML when no default account exists, instead of throwing.
        val xml = request.account?.xml ?: AccountExt.findDefaultAccount().map { it.accountXml.xml }
            .getOrDefault(null)
        return NativePlaceholderService.replace(
            placeholder = request.placeholder,
            xml = xml,
            request.parameters?.let { HashMap(it) })
    }

    @Keep
    override fun observeReplace(request: PlaceholderService.ReplacementRequest): Flow<String> {
        val xml = request.account?.xml
                  ?: AccountExt.findDefaultAccount().map { it.accountXml.xml }
                      .getOrDefault(null)
        return NativePlaceholderService
            .replaceOnBelt(
                placeholder = request.placeholder,
                xml = xml,
                request.parameters?.let { HashMap(it) })
            .asFlow()
            .map { it ?: request.placeholder }
    }
}
