/*
 * Registers an observer on a LiveData immediately and wraps its removal in a Disposable.
 */
package cz.dorvezo.android.commonsKt

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import cz.dorvezo.commons.Disposable

internal object LiveDataToDisposableAdapter {
    fun <T : Any?> observeForever(liveData: LiveData<T>, observer: Observer<T>): Disposable {
        liveData.observeForever(observer)
        // Disposing removes only this observer, and it is the sole way to stop an observeForever
        // registration.
        return Disposable.fromRunnable {
            liveData.removeObserver(observer)
        }
    }

    fun <T : Any?> observe(lifecycleOwner: LifecycleOwner, liveData: LiveData<T>, observer: Observer<T>): Disposable {
        liveData.observe(lifecycleOwner, observer)
        // A lifecycle-bound observer is also removed by LiveData when the owner is destroyed, so
        // disposing is optional here.
        return Disposable.fromRunnable {
            liveData.removeObserver(observer)
        }
    }
}
