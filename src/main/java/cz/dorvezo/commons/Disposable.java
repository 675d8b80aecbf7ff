/*
 * fromRunnable adapts a Runnable, so each dispose call simply runs it.
 */
package cz.dorvezo.commons;

/**
 * Something that holds a resource or a registration until it is disposed of.
 */
public interface Disposable {
	void dispose();

	static Disposable fromRunnable(Runnable runnable) {
		return runnable::run;
	}
}
