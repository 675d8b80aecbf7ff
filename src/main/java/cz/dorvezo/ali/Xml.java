/*
 * Models an XML element as a mutable tree: a name, an ordered attribute map, an optional text
 * value and ordered children. parse builds the tree with a pull parser and a stack of open
 * elements. toString writes the tree back out recursively with escaping. The child helpers find or
 * create children by name and act only on the first child of a given name. clone copies the whole
 * tree deeply.
 */
package cz.dorvezo.ali;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small XML element: name, attributes, text value and child elements, as the SDK exchanges them
 * with the app (accounts, provisioning, push payloads).
 */
public class Xml implements Cloneable {
	private final String mName;
	private String mValue;
	private LinkedHashMap<String, String> mAttributes = new LinkedHashMap<>();
	private ArrayList<Xml> mChildren = new ArrayList<>();

	public Xml(String name) {
		mName = name;
	}

	public Xml(String name, String value) {
		mName = name;
		mValue = value;
	}

	/** An element {@code name} with one child per entry of {@code data}. */
	public static Xml toXml(String name, Map<String, ?> data) {
		Xml xml = new Xml(name);
		if (data != null) {
			for (Map.Entry<String, ?> e : data.entrySet()) {
				// A null value gives a child with no value, which is written as an empty tag.
				// Other values go through String.valueOf, so 5 becomes "5".
				xml.setChildValue(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
			}
		}
		return xml;
	}

	/** Parses the text of one element; null when it is not well-formed XML. */
	public static Xml parse(String text) {
		try {
			XmlPullParser p = android.util.Xml.newPullParser();
			p.setInput(new StringReader(text));
			List<Xml> stack = new ArrayList<>();
			Xml root = null;
			// Events are read until END_DOCUMENT, and the last element of the stack is always the
			// innermost open tag.
			for (int ev = p.next(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
				if (ev == XmlPullParser.START_TAG) {
					Xml x = new Xml(p.getName());
					for (int i = 0; i < p.getAttributeCount(); i++) {
						x.setAttribute(p.getAttributeName(i), p.getAttributeValue(i));
					}
					// An empty stack means this start tag opens the outermost element.
					if (stack.isEmpty()) {
						root = x;
					} else {
						stack.get(stack.size() - 1).addChild(x);
					}
					stack.add(x);
				} else if (ev == XmlPullParser.TEXT && !stack.isEmpty() && !p.isWhitespace()) {
					Xml x = stack.get(stack.size() - 1);
					x.mValue = (x.mValue == null ? "" : x.mValue) + p.getText();
				} else if (ev == XmlPullParser.END_TAG) {
					stack.remove(stack.size() - 1);
				}
			}
			// Stays null if the document ended before any start tag.
			return root;
		} catch (XmlPullParserException | IOException e) {
			return null;
		}
	}

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String value) {
		mValue = value;
	}

	public String getAttribute(String name) {
		return mAttributes.get(name);
	}

	public void setAttribute(String name, String value) {
		mAttributes.put(name, value);
	}

	public List<Xml> getChildren() {
		return mChildren;
	}

	public Xml addChild(Xml child) {
		mChildren.add(child);
		return child;
	}

	/** The first child of that name, or null. */
	public Xml getChild(String name) {
		for (Xml c : mChildren) {
			// Compares names exactly, so the match is case-sensitive.
			if (c.mName.equals(name)) {
				return c;
			}
		}
		return null;
	}

	public String getChildValue(String name) {
		Xml c = getChild(name);
		return c == null ? null : c.mValue;
	}

	/** Sets the value of the first child of that name, adding the child when there is none. */
	public Xml setChildValue(String name, String value) {
		Xml c = getChild(name);
		if (c == null) {
			c = addChild(new Xml(name));
		}
		// Replaces only the value; the child's attributes and children stay as they were.
		c.mValue = value;
		return c;
	}

	@Override
	public Xml clone() {
		try {
			// super.clone copies fields shallowly, so the attribute map and child list are
			// replaced next; without that the clone would share them with this element.
			Xml x = (Xml) super.clone();
			x.mAttributes = new LinkedHashMap<>(mAttributes);
			x.mChildren = new ArrayList<>();
			for (Xml c : mChildren) {
				x.mChildren.add(c.clone());
			}
			return x;
		} catch (CloneNotSupportedException e) {
			// Cannot happen, because the class implements Cloneable.
			throw new AssertionError(e);
		}
	}

	/** The whole element as XML text. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb);
		return sb.toString();
	}

	private void write(StringBuilder sb) {
		sb.append('<').append(mName);
		for (Map.Entry<String, String> a : mAttributes.entrySet()) {
			sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
		}
		// With neither a value nor children the element is self-closed, as in <a x="1"/>. An
		// empty-string value still gives <a></a>.
		if (mValue == null && mChildren.isEmpty()) {
			sb.append("/>");
			return;
		}
		sb.append('>');
		if (mValue != null) {
			// The value is written before all the children, so <a>x<b/>y</a> parses and writes
			// back as <a>xy<b/></a>.
			sb.append(escape(mValue));
		}
		for (Xml c : mChildren) {
			c.write(sb);
		}
		sb.append("</").append(mName).append('>');
	}

	private static String escape(String s) {
		// & is replaced first so that the & of the entities added after it is not escaped again.
		// Apostrophes are left as they are.
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
