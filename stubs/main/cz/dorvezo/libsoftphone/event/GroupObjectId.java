package cz.dorvezo.libsoftphone.event;

/**
 * Stands in for the native engine's opaque id of a call group.
 */
public final class GroupObjectId {
	public final long id;

	public GroupObjectId(long id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GroupObjectId && ((GroupObjectId) o).id == id;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}
}
