/*
 * An application service available from the Init level that replaces a placeholder string, either
 * once (replace) or as a Flow (observeReplace).
 */
package cz.dorvezo.placeholder.service

import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel
import kotlinx.coroutines.flow.Flow

/**
 * Placeholder replacement before any account exists (the first screens): no account and no
 * parameters take part.
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Init)
interface InitialPlaceholderService : ApplicationServices.Service {
    fun replace(placeholder: String): String

    fun observeReplace(placeholder: String): Flow<String>
}
