package cz.dorvezo.libsoftphone.event;

/**
 * Stands in for the native engine's opaque id of a call object.
 */
public final class CallObjectId {
	public final long id;

	public CallObjectId(long id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CallObjectId && ((CallObjectId) o).id == id;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}
}
