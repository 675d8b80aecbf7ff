/*
 * Marks an XML node with the origin of its value; gui() returns the one shared instance with
 * origin "gui".
 */
package cz.dorvezo.libsoftphone.mergeable;

import cz.dorvezo.ali.Xml;

/**
 * Who set a value of a mergeable node: a value the user set in the GUI is kept when provisioning
 * is merged in later.
 */
public final class MergeableNodeAttributes {
	private static final MergeableNodeAttributes GUI = new MergeableNodeAttributes("gui");

	private final String mOrigin;

	private MergeableNodeAttributes(String origin) {
		mOrigin = origin;
	}

	/** A value set by the user in the GUI. */
	public static MergeableNodeAttributes gui() {
		return GUI;
	}

	/** Marks the node with these attributes. */
	public void applyTo(Xml node) {
		// The origin is stored on the node itself as its "origin" attribute.
		node.setAttribute("origin", mOrigin);
	}
}
