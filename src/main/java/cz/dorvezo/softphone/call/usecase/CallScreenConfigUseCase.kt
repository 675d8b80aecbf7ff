/*
 * Turns a call or call-group scope into the flow of custom call-screen button info to display. The
 * scope is converted to its native form, and the native button service returns buttons keyed by
 * slot. The map is reordered by slot position and handed to the function-buttons use case, which
 * produces the flow.
 */
package cz.dorvezo.softphone.call.usecase

import cz.dorvezo.ali.belts.BeltJNI
import cz.dorvezo.libsoftphone.event.CallEvent
import cz.dorvezo.libsoftphone.event.CallObjectId
import cz.dorvezo.libsoftphone.event.GroupObjectId
import cz.dorvezo.softphone.functions.CallButtonService
import cz.dorvezo.softphone.functions.data.CallScreenSlot
import cz.dorvezo.softphone.functions.data.FunctionsButtonInfo
import cz.dorvezo.softphone.functions.data.NativeFunctionsButton
import cz.dorvezo.softphone.functions.data.NativeFunctionsScope
import cz.dorvezo.softphone.functions.usecase.FunctionButtonsUseCase

import kotlin.jvm.JvmStatic

import kotlinx.coroutines.flow.Flow

internal class CallScreenConfigUseCase(
    private val callButtonService: CallButtonService,
    private val functionButtonsUseCase: FunctionButtonsUseCase,
) {
    sealed interface CallScreenScope {
        data class Call(val groupId: GroupObjectId, val callId: CallObjectId) : CallScreenScope {
            companion object {
                @JvmStatic
                fun fromCallEvent(callEvent: CallEvent): CallScreenScope {
                    // Throws IllegalArgumentException if the event lacks a group id or object id.
                    return Call(requireNotNull(callEvent.groupId), requireNotNull(callEvent.objectId))
                }
            }
        }

        data class Group(val groupId: GroupObjectId) : CallScreenScope {
            companion object {
                @JvmStatic
                fun fromCallEvent(callEvent: CallEvent): CallScreenScope {
                    // Throws IllegalArgumentException if the event has no group id; the object id
                    // is not needed here.
                    return Group(requireNotNull(callEvent.groupId))
                }
            }
        }
    }

    fun getCustomCallControls(scope: CallScreenScope): Flow<List<FunctionsButtonInfo>> {
        val buttons = callButtonService.getButtonsForCallScreen(scope.toNative()).buttons
        return functionButtonsUseCase.getButtonsInfoFlow(buttons.sorted())
    }

    private fun Map<CallScreenSlot, BeltJNI<NativeFunctionsButton>>.sorted(): Map<CallScreenSlot, BeltJNI<NativeFunctionsButton>> {
        // Slots are compared by position, so buttons in Custom3 and Custom1 come out as Custom1
        // then Custom3; each slot has its own index, so no entries merge.
        return toSortedMap { o1, o2 ->
            o1.getIndex().compareTo(o2.getIndex())
        }
    }

    private fun CallScreenSlot.getIndex(): Int {
        // The when has no else branch, so adding a slot without giving it an index stops
        // compilation.
        return when (this) {
            CallScreenSlot.Custom1 -> 0
            CallScreenSlot.Custom2 -> 1
            CallScreenSlot.Custom3 -> 2
            CallScreenSlot.Custom4 -> 3
            CallScreenSlot.Custom5 -> 4
            CallScreenSlot.Custom6 -> 5
        }
    }

    private fun CallScreenScope.toNative(): NativeFunctionsScope.NativeCallScreenScope {
        return when (this) {
            is CallScreenScope.Call -> NativeFunctionsScope.NativeCallScreenScope(groupId, callId)
            is CallScreenScope.Group -> NativeFunctionsScope.NativeCallScreenScope(groupId = groupId, null)
        }
    }
}
