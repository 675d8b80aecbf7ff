/*
 * Wraps an account's XML element and reads each setting as the text of the child of that name.
 * "type" and "importPending" come back as typed answers. Writes go through mergeValue, which tags
 * the written node with an origin so that later merges can tell who set it.
 */
package cz.dorvezo.libsoftphone.account;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;

/**
 * An account as the SDK keeps it: an {@code <account>} element whose children are its settings
 * ("id", "type", "icm", ...).
 */
public class AccountXml implements Cloneable {
	private Xml mXml;

	public AccountXml(Xml xml) {
		mXml = xml;
	}

	public Xml getXml() {
		return mXml;
	}

	public String getId() {
		return mXml.getChildValue("id");
	}

	public String getString(String name) {
		return mXml.getChildValue(name);
	}

	/**
	 * Compares the "type" text with each enum name, ignoring case. A missing setting (null) or a
	 * text that matches no name yields SIP.
	 */
	public AccountType getType() {
		String type = getString("type");
		for (AccountType t : AccountType.values()) {
			if (t.name().equalsIgnoreCase(type)) {
				return t;
			}
		}
		return AccountType.SIP;
	}

	/** The account came from an import the user has not looked at yet. */
	public boolean isImportPending() {
		// Only the exact text "1" counts, so "true" or a missing setting reads as false.
		return "1".equals(getString("importPending"));
	}

	/** Sets one setting, marked with who set it. */
	public void mergeValue(String name, String value, MergeableNodeAttributes attributes) {
		// The attributes mark the node that setChildValue returns.
		attributes.applyTo(mXml.setChildValue(name, value));
	}

	@Override
	public AccountXml clone() {
		try {
			AccountXml a = (AccountXml) super.clone();
			// Gives the copy its own clone of the Xml, so it does not share the original's field.
			a.mXml = mXml.clone();
			return a;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
