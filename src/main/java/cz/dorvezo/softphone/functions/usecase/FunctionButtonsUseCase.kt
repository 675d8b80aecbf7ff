/*
 * Converts a map of native button belts into one flow of display info, resolving icons through the
 * themed asset resolver.
 */
package cz.dorvezo.softphone.functions.usecase

import cz.dorvezo.ali.belts.BeltJNI
import cz.dorvezo.belts.asFlow
import cz.dorvezo.data.asset.ThemedAssetRequestResolver
import cz.dorvezo.softphone.functions.data.FunctionsButtonInfo
import cz.dorvezo.softphone.functions.data.NativeFunctionsButton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf

/**
 * Turns the engine's buttons into what the screens show, in the map's order.
 */
class FunctionButtonsUseCase {
    fun <K> getButtonsInfoFlow(buttons: Map<K, BeltJNI<NativeFunctionsButton>>): Flow<List<FunctionsButtonInfo>> {
        // An empty map yields a single empty list, because combine over no flows emits nothing.
        if (buttons.isEmpty()) return flowOf(emptyList())
        // Emits whenever any button changes, once each has emitted at least once; the list follows
        // the map's value order.
        return combine(buttons.values.map { it.asFlow() }) { natives ->
            natives.map {
                FunctionsButtonInfo(it.functionId, it.title, it.enabled, it.icon?.let(ThemedAssetRequestResolver::resolveImageAssetRequest))
            }
        }
    }
}
