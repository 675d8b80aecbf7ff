/*
 * MutableLiveData that records every observer added through observe or observeForever, so that
 * dispose can remove them all at once.
 */
package cz.dorvezo.libsoftphone.internal.util

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import cz.dorvezo.commons.Disposable

/**
 * A MutableLiveData that drops all its observers when disposed of (its owner stopped).
 */
open class DisposableLiveData<T>(initialValue: T) : MutableLiveData<T>(initialValue), Disposable {
    /**
     * LiveData offers no public list of its observers, so this set mirrors them, and
     * removeObserver keeps it in step.
     */
    private val observers = mutableSetOf<Observer<in T>>()

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        observers += observer
        super.observe(owner, observer)
    }

    override fun observeForever(observer: Observer<in T>) {
        observers += observer
        super.observeForever(observer)
    }

    override fun removeObserver(observer: Observer<in T>) {
        observers -= observer
        super.removeObserver(observer)
    }

    override fun dispose() {
        // Iterates a copy because each removeObserver call shrinks the set. The held value stays,
        // and new observers can be added later.
        observers.toList().forEach { removeObserver(it) }
    }
}
