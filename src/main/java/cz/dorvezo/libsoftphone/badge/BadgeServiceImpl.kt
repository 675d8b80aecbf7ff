/*
 * Keeps one LiveData per address in a concurrent map and creates it with 0 on first touch.
 * Observing an address before anyone sets it therefore yields 0.
 */
package cz.dorvezo.libsoftphone.badge

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cz.dorvezo.ali.sm.ServiceImpl
import cz.dorvezo.libsoftphone.support.SDKServices
import java.util.concurrent.ConcurrentHashMap

class BadgeServiceImpl : ServiceImpl<SDKServices.Service>(), BadgeService {
    private val counts = ConcurrentHashMap<BadgeAddress, MutableLiveData<Int>>()

    private fun countOf(address: BadgeAddress): MutableLiveData<Int> =
        counts.getOrPut(address) { MutableLiveData(0) }

    override fun getBadgeCountLiveData(address: BadgeAddress): LiveData<Int> = countOf(address)

    override fun setCount(address: BadgeAddress, count: Int) {
        val data = countOf(address)
        // Negative counts clamp to zero, so setCount(a, -3) shows 0.
        val value = count.coerceAtLeast(0)
        // LiveData.setValue may only run on the main thread. From any other thread, postValue
        // delivers the value there later.
        if (Looper.myLooper() == Looper.getMainLooper()) data.value = value else data.postValue(value)
    }

    override fun clearCount(address: BadgeAddress) = setCount(address, 0)
}
