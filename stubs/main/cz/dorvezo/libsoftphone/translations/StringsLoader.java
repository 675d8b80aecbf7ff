package cz.dorvezo.libsoftphone.translations;

import cz.dorvezo.ali.Xml;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the engine's translated/customised strings (native in the SDK): it keeps the strings
 * that provisioning gave, in Android's resource form
 * ({@code <strings><string name="n">text</string><plurals name="p"><item quantity="one">..</item></plurals></strings>}),
 * and answers lookups by resource name; null where provisioning gave nothing.
 */
public final class StringsLoader {
	private static final StringsLoader sInstance = new StringsLoader();

	private final Map<String, String> mTexts = new HashMap<>();
	private final Map<String, Map<String, String>> mPlurals = new HashMap<>();

	private StringsLoader() {
	}

	public static StringsLoader getInstance() {
		return sInstance;
	}

	/** Forgets every string (the engine starts anew). */
	public synchronized void clear() {
		mTexts.clear();
		mPlurals.clear();
	}

	/** Takes the strings of a provisioning's strings element, replacing those given before. */
	public synchronized void load(Xml strings) {
		clear();
		for (Xml child : strings.getChildren()) {
			String name = child.getAttribute("name");
			if (name == null) {
				continue;
			}
			if ("string".equals(child.getName())) {
				mTexts.put(name, child.getValue());
			} else if ("plurals".equals(child.getName())) {
				Map<String, String> items = new HashMap<>();
				for (Xml item : child.getChildren()) {
					items.put(item.getAttribute("quantity"), item.getValue());
				}
				mPlurals.put(name, items);
			}
		}
	}

	public synchronized String getText(String name) {
		return mTexts.get(name);
	}

	/** The plural text for QUANTITY ("one" for 1, "zero" for 0 where given, else "other"). */
	public synchronized String getQuantityText(String name, int quantity) {
		Map<String, String> items = mPlurals.get(name);
		if (items == null) {
			return null;
		}
		String category = quantity == 1 ? "one" : quantity == 0 && items.containsKey("zero") ? "zero" : "other";
		return items.containsKey(category) ? items.get(category) : items.get("other");
	}
}
