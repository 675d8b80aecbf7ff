/*
 * Plain enum whose declaration order runs None, Registering, Registered, Error.
 */
package cz.dorvezo.libsoftphone.data;

/**
 * Registration state of one account with its SIP server.
 */
public enum RegistrationState {
	None,
	Registering,
	Registered,
	Error
}
