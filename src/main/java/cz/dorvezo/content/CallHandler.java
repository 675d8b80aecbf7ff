/*
 * Holds no state; it is created through its public no-argument constructor.
 */
package cz.dorvezo.content;

/**
 * Handles the calls the engine reports to the GUI.
 */
public class CallHandler {
	public CallHandler() {
	}
}
