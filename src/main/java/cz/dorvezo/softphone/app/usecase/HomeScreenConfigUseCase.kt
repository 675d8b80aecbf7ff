/*
 * Builds the home screen's two lists of custom buttons. Each public method asks the call button
 * service for buttons in the native home screen scope, either for the home bar or for account
 * details. It reorders the slot-keyed map by slot position and hands it to the function buttons
 * use case, which returns a flow of button info. The index properties give each slot its position,
 * and the sort helpers compare those positions.
 */
package cz.dorvezo.softphone.app.usecase

import cz.dorvezo.ali.belts.BeltJNI
import cz.dorvezo.softphone.functions.CallButtonService
import cz.dorvezo.softphone.functions.data.AccountDetailsSlot
import cz.dorvezo.softphone.functions.data.FunctionsButtonInfo
import cz.dorvezo.softphone.functions.data.HomeBarSlot
import cz.dorvezo.softphone.functions.data.NativeFunctionsButton
import cz.dorvezo.softphone.functions.data.NativeFunctionsScope
import cz.dorvezo.softphone.functions.usecase.FunctionButtonsUseCase
import kotlinx.coroutines.flow.Flow

class HomeScreenConfigUseCase(
    private val callButtonService: CallButtonService,
    private val functionButtonsUseCase: FunctionButtonsUseCase
) {
    /**
     * Sorting runs before getButtonsInfoFlow, so the map passed on iterates by position: keys
     * Custom2, Custom1 become Custom1, Custom2.
     */
    fun getCustomActionButtons(): Flow<List<FunctionsButtonInfo>> = callButtonService
        .getButtonsForHomeBar(NativeFunctionsScope.NativeHomeScreenScope())
        .buttons
        .sortedByHomeBarSlot()
        .let { functionButtonsUseCase.getButtonsInfoFlow(it) }

    fun getCustomAccountDetailsButtons(): Flow<List<FunctionsButtonInfo>> = callButtonService
        .getButtonsForAccountDetails(NativeFunctionsScope.NativeHomeScreenScope())
        .buttons
        .sortedByAccountDetailsSlot()
        .let { functionButtonsUseCase.getButtonsInfoFlow(it) }

    /**
     * The when has no else branch, so a new HomeBarSlot value will not compile until it gets an
     * index here.
     */
    private val HomeBarSlot.index: Int
        get() = when (this) {
            HomeBarSlot.Custom1 -> 0
            HomeBarSlot.Custom2 -> 1
        }

    private val AccountDetailsSlot.index: Int
        get() = when (this) {
            AccountDetailsSlot.Custom1 -> 0
            AccountDetailsSlot.Custom2 -> 1
            AccountDetailsSlot.Custom3 -> 2
            AccountDetailsSlot.Custom4 -> 3
            AccountDetailsSlot.Custom5 -> 4
        }

    // Orders the buttons by their slot position
    private fun Map<HomeBarSlot, BeltJNI<NativeFunctionsButton>>.sortedByHomeBarSlot(): Map<HomeBarSlot, BeltJNI<NativeFunctionsButton>> =
        toSortedMap { slot1, slot2 ->
            when {
                // Equal indices return 0, and toSortedMap keeps only one entry for keys that
                // compare as equal, so each slot needs its own index.
                slot1.index > slot2.index -> 1
                slot1.index < slot2.index -> -1
                else -> 0
            }
        }

    // Orders the buttons by their slot position
    private fun Map<AccountDetailsSlot, BeltJNI<NativeFunctionsButton>>.sortedByAccountDetailsSlot(): Map<AccountDetailsSlot, BeltJNI<NativeFunctionsButton>> =
        toSortedMap { slot1, slot2 ->
            when {
                // The same rule applies here: an index shared by two AccountDetailsSlot values
                // would drop one of their buttons.
                slot1.index > slot2.index -> 1
                slot1.index < slot2.index -> -1
                else -> 0
            }
        }
}
