/*
 * Gives LiveData and FluentLiveData observe variants that return a Disposable. Disposing the
 * result removes the observer again. All four delegate to the shared adapter, and the
 * FluentLiveData ones pass whatever LiveData get() returns.
 */
package cz.dorvezo.android.commonsKt

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import cz.dorvezo.commons.Disposable
import cz.dorvezo.commons.livedata.FluentLiveData

fun <T> LiveData<T>.observeDisposing(lifecycleOwner: LifecycleOwner, observer: Observer<T>): Disposable {
    return LiveDataToDisposableAdapter.observe(lifecycleOwner, this, observer)
}

fun <T> LiveData<T>.observeForeverDisposing(observer: Observer<T>): Disposable {
    return LiveDataToDisposableAdapter.observeForever(this, observer)
}

fun <T> FluentLiveData<T>.observeDisposing(lifecycleOwner: LifecycleOwner, observer: Observer<T>): Disposable {
    return LiveDataToDisposableAdapter.observe(lifecycleOwner, this.get(), observer)
}

fun <T> FluentLiveData<T>.observeForeverDisposing(observer: Observer<T>): Disposable {
    return LiveDataToDisposableAdapter.observeForever(this.get(), observer)
}
