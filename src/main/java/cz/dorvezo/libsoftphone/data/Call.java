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
		Terminated,
		Trying,
		IncomingAnsweredElsewhere,
		IncomingMissed,
		IncomingRejected,
		Error;

		public boolean isTerminal() {
			return this == Terminated || this == IncomingAnsweredElsewhere || this == IncomingMissed
					|| this == IncomingRejected || this == Error;
		}
	}
}
