/*
 * Contract for per-address badge counts: observe one as LiveData, set it, or reset it to zero.
 */
package cz.dorvezo.libsoftphone.badge

import androidx.lifecycle.LiveData
import cz.dorvezo.libsoftphone.support.SDKServices

/**
 * Badge counts by address: set by whoever has news (the engine, a web tab), cleared when seen.
 */
interface BadgeService : SDKServices.Service {
    fun getBadgeCountLiveData(address: BadgeAddress): LiveData<Int>

    fun setCount(address: BadgeAddress, count: Int)

    fun clearCount(address: BadgeAddress)
}
