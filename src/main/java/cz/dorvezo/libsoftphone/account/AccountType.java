/*
 * Lists account kinds; SIP is the only one and is the fallback of AccountXml.getType.
 */
package cz.dorvezo.libsoftphone.account;

/**
 * Kind of an account.
 */
public enum AccountType {
	SIP
}
