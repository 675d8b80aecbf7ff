/*
 * Reads and writes form values in Instance.Settings by key, and picks a storage class by name
 * through reflection. load falls back from the stored value to the settings default, then to null.
 * save and reset each call onChanged so that listeners hear of the write.
 */
package cz.dorvezo.forms.storage;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;

/**
 * Where a form widget keeps its value: the SDK's settings, by the key's stored name. Subclasses
 * present a value in another form (e.g. a mode as an on/off switch).
 */
public class PreferencesStorage {
	private static final Log LOG = new Log(PreferencesStorage.class);

	public PreferencesStorage() {
	}

	/** The storage a form names (a class of this package), or the default one for null. */
	public static PreferencesStorage create(String name) {
		if (name == null) {
			return new PreferencesStorage();
		}
		try {
			// A name is a simple class name in this package: "Foo" loads
			// cz.dorvezo.forms.storage.Foo, which needs a no-argument constructor. An unknown
			// name, or a class that is no PreferencesStorage, gets the default storage.
			return (PreferencesStorage) Class.forName(PreferencesStorage.class.getPackage().getName() + "." + name)
					.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			LOG.error("Unknown form storage %s: %s", name, e);
			return new PreferencesStorage();
		}
	}

	public Object load(String key) {
		if (Instance.Settings.hasValue(key)) {
			return Instance.Settings.getValue(key);
		}
		return Instance.Settings.hasDefault(key) ? Instance.Settings.getDefault(key) : null;
	}

	public void save(String key, Object value, Integer flags) {
		Instance.Settings.setValue(key, value);
		Instance.Settings.onChanged(key);
	}

	/** Back to the default of the key ROOT. */
	public void reset(String root) {
		Instance.Settings.removeValue(root);
		Instance.Settings.onChanged(root);
	}
}
