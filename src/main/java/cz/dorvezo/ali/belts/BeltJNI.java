/*
 * Holds a value that native code sets through push. push stores the value and then calls every
 * observer registered with observe. get returns the latest stored value, and the field is volatile
 * so any thread sees it.
 */
package cz.dorvezo.ali.belts;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.commons.Disposable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * A value native code keeps up to date ("a belt"): read it now, or observe each new value.
 */
public class BeltJNI<T> {
	private final List<Consumer<T>> mObservers = new CopyOnWriteArrayList<>();
	private volatile T mValue;

	@JNI
	public BeltJNI(T initial) {
		mValue = initial;
	}

	public T get() {
		return mValue;
	}

	/** Calls the observer with each later value until the result is disposed of. */
	public Disposable observe(Consumer<T> observer) {
		mObservers.add(observer);
		// Disposing removes the observer. An observer registered twice needs two disposals,
		// because remove drops only one entry.
		return () -> mObservers.remove(observer);
	}

	/** A new value from native code. */
	@JNI
	public void push(T value) {
		mValue = value;
		for (Consumer<T> o : mObservers) {
			o.accept(value);
		}
	}
}
