package cz.dorvezo.android.commonsKt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Basis of Map-Reduce pattern (where Map is normalized state with database-relations
 * and Reduce is entry, comprised by original Map and all of it's relations
 */
open class MappedDataclass<Dataclass> protected constructor(
    protected val coroutineScope: CoroutineScope,
    initialState: Dataclass
) {
    protected val mutableDataclass = MutableStateFlow(initialState)

    fun asState(): StateFlow<Dataclass> = mutableDataclass.asStateFlow()
    /**
     * MutableStateFlow.update may call the function more than once if another update lands at the
     * same time, so the function should have no side effects.
     */
    fun update(function: (Dataclass) -> Dataclass) = mutableDataclass.update(function)
    val value : Dataclass get() = mutableDataclass.value

    protected fun bindToBinders(binders: List<MappedDataclassBinding<Dataclass, *>>) {
        binders.forEach { applyBinding(it) }
    }

    protected fun <R> applyBinding(
        binding: MappedDataclassBinding<Dataclass, R>
    ) {
        // Each binding gets its own coroutine in the shared scope. Emissions from all flows are
        // folded into the same state as they arrive. Collection ends when the scope is cancelled.
        coroutineScope.launch {
            binding.flow.collect { value ->
                update { binding.updateFunction(it, value) }
            }
        }
    }

    companion object {
        /**
         * Bindings are attached right after creation, so readers see initialState until each flow
         * first emits.
         */
        fun <Dataclass> construct(
            coroutineScope: CoroutineScope,
            initialState: Dataclass,
            binders: List<MappedDataclassBinding<Dataclass, *>>
        ): MappedDataclass<Dataclass> {
            //  construct the instance of MappedDataclass and perform initial binding to any flows into
            return MappedDataclass(coroutineScope, initialState).apply { bindToBinders(binders) }
        }
    }
}

/**
 * For example, counts bindTo { n -> copy(count = n) } replaces the current state with a copy
 * carrying each emitted n.
 */
infix fun <State, Value> Flow<Value>.bindTo(
    update: State.(Value) -> State
) = MappedDataclassBinding(this, update)
