/*
 * Pairs a flow with a function folding each emission into state.
 */
package cz.dorvezo.android.commonsKt

import kotlinx.coroutines.flow.Flow

class MappedDataclassBinding<Dataclass, T>(
    val flow: Flow<T>,
    val updateFunction: (Dataclass, T) -> Dataclass
)
