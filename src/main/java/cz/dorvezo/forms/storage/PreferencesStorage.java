package cz.dorvezo.forms.storage;

import cz.dorvezo.ali.Log;

/**
 * Where a form widget keeps its value, by key. Subclasses present a value in another form (e.g. a
 * mode as an on/off switch).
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
			return (PreferencesStorage) Class.forName(PreferencesStorage.class.getPackage().getName() + "." + name)
					.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			LOG.error("Unknown form storage %s: %s", name, e);
			return new PreferencesStorage();
		}
	}

	public Object load(String key) {
		return null;
	}

	public void save(String key, Object value, Integer flags) {
	}

	/** Back to the defaults of every key under ROOT. */
	public void reset(String root) {
	}
}
