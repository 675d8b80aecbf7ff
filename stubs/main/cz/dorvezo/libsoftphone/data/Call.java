package cz.dorvezo.libsoftphone.data;

/**
 * Stands in for the native engine's call data: the states a call passes through.
 */
public final class Call {
	private Call() {
	}

	public enum State {
		Unknown,
		Trying,
		Ringing,
		Busy,
		IncomingTrying,
		IncomingRinging,
		IncomingIgnored,
		IncomingRejected,
		IncomingMissed,
		Established,
		Error,
		Unauthorized,
		Terminated,
		IncomingForwarded,
		IncomingAnsweredElsewhere,
		RedirectedToAlternativeService;

		/** A terminal state ends the call; no state follows it. */
		public boolean isTerminal() {
			switch (this) {
				case Busy:
				case IncomingIgnored:
				case IncomingRejected:
				case IncomingMissed:
				case Error:
				case Unauthorized:
				case Terminated:
				case IncomingForwarded:
				case IncomingAnsweredElsewhere:
				case RedirectedToAlternativeService:
					return true;
				default:
					return false;
			}
		}
	}
}
