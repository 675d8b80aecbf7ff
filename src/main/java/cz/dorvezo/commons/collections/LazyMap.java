/*
 * A map whose get fills itself by calling the loader once per key, under the instance lock. A null
 * result from the loader is stored as well, so containsKey keeps that key from being loaded again.
 * entrySet exposes the backing map's live entries.
 */
package cz.dorvezo.commons.collections;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * A map that computes each value on first {@code get} through its loader and keeps it.
 */
public final class LazyMap<K, V> extends AbstractMap<K, V> {
	private final Map<K, V> mValues = new HashMap<>();
	private final Function<K, V> mLoader;

	private LazyMap(Function<K, V> loader) {
		mLoader = loader;
	}

	public static <K, V> Map<K, V> empty(Function<K, V> loader) {
		return new LazyMap<>(loader);
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized V get(Object key) {
		if (!mValues.containsKey(key)) {
			mValues.put((K) key, mLoader.apply((K) key));
		}
		return mValues.get(key);
	}

	@Override
	public synchronized Set<Entry<K, V>> entrySet() {
		return mValues.entrySet();
	}
}
