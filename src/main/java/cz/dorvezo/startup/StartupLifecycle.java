/*
 * Holds how far the start has got, for any thread to read.
 */
package cz.dorvezo.startup;

/**
 * Where the program's start has got to.
 */
public class StartupLifecycle {
	public enum State {
		Created,
		Starting,
		Ready,
		Stopped;

		public boolean isReady() {
			return this == Ready;
		}
	}

	/**
	 * Volatile so other threads see changes without locking; only the startup package can set it.
	 */
	private volatile State mCurrentState = State.Created;

	public State getCurrentState() {
		return mCurrentState;
	}

	void setCurrentState(State state) {
		mCurrentState = state;
	}
}
