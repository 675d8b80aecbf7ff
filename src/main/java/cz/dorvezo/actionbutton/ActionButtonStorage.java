/*
 * A class with only a public no-argument constructor and no state.
 */
package cz.dorvezo.actionbutton;

/**
 * The action buttons the user configured.
 */
public class ActionButtonStorage {
	public ActionButtonStorage() {
	}
}
