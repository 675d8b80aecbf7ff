package cz.dorvezo.ali.sm;

/**
 * Looks up a running service of the family {@code S} by its interface (or implementation) class.
 */
public interface ServiceResolver<S> {
	<T extends S> T getService(Class<T> cls);
}
