package cz.dorvezo.libsoftphone.data;

/**
 * A call as the SDK reports it.
 */
public final class Call {
	private Call() {
	}

	public enum State {
		IncomingRinging,
		OutgoingRinging,
		Established,
		Terminated;

		public boolean isTerminal() {
			return this == Terminated;
		}
	}
}
