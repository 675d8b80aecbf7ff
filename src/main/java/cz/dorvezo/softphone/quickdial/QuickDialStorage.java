/*
 * An empty type that holds no entries and has only its no-argument constructor.
 */
package cz.dorvezo.softphone.quickdial;

/**
 * The quick dial entries.
 */
public class QuickDialStorage {
	public QuickDialStorage() {
	}
}
