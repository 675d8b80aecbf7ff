/*
 * Wraps androidx LiveData so transformations can be chained. Each step wraps a new LiveData and
 * leaves its source untouched, and get returns the end of the chain.
 */
package cz.dorvezo.commons.livedata;

import java.util.function.Function;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Transformations;

import java.util.function.BiFunction;

/**
 * A LiveData with chained transformations: {@code FluentLiveData.of(x).map(..).distinctUntilChanged().get()}.
 */
public final class FluentLiveData<T> {
	private final LiveData<T> mLiveData;

	private FluentLiveData(LiveData<T> liveData) {
		mLiveData = liveData;
	}

	public static <T> FluentLiveData<T> of(LiveData<T> liveData) {
		return new FluentLiveData<>(liveData);
	}

	public LiveData<T> get() {
		return mLiveData;
	}

	public <R> FluentLiveData<R> map(Function<T, R> fn) {
		return of(Transformations.map(mLiveData, v -> fn.apply(v)));
	}

	public <R> FluentLiveData<R> switchMap(Function<T, LiveData<R>> fn) {
		return of(Transformations.switchMap(mLiveData, v -> fn.apply(v)));
	}

	public FluentLiveData<T> distinctUntilChanged() {
		return of(Transformations.distinctUntilChanged(mLiveData));
	}

	/** The latest value of both, combined, once each has one. */
	public <U, R> FluentLiveData<R> combineLatest(FluentLiveData<U> other, BiFunction<T, U, R> combiner) {
		MediatorLiveData<R> result = new MediatorLiveData<>();
		Runnable update = () -> {
			// isInitialized turns true once any value was set, even null, so a source that has
			// never had a value holds back the result. After that, each change of either source
			// recomputes it; e.g. sources at 1 and "a", then the first changing to 2, give
			// combiner(2, "a").
			if (mLiveData.isInitialized() && other.mLiveData.isInitialized()) {
				result.setValue(combiner.apply(mLiveData.getValue(), other.mLiveData.getValue()));
			}
		};
		result.addSource(mLiveData, v -> update.run());
		result.addSource(other.mLiveData, v -> update.run());
		return of(result);
	}
}
