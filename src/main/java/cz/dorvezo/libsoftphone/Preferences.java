/*
 * Gives typed access to Instance.Settings through Key and ROKey fields declared on this class or a
 * subclass. A key's type is not passed in; it is found by reflection on the field that holds the
 * key. convert then uses that type to turn stored text into Boolean, Integer, Long, File or enum
 * values. Defaults come from mDefaults first, then the engine's default, then a per-type fallback.
 * A Key write calls onChanged only when the value as read actually changes.
 */
package cz.dorvezo.libsoftphone;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.event.Event;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The SDK's preferences: typed keys over the engine's settings store ({@link Instance.Settings}).
 * Each key is looked up by its stored name; a key without a stored value answers its default
 * (the engine's default for that name, else false / 0 for Boolean / Int keys, else null), which
 * {@link Key#overrideDefault} replaces.
 */
public class Preferences {
	private static final Log LOG = new Log(Preferences.class);

	/** name -> default set through overrideDefault */
	private final Map<String, Object> mDefaults = new HashMap<>();

	/** Incoming calls mode: "push", "keepAwake", ... */
	public final Key<String> incomingCallsMode = new Key<>("incomingCallsMode");

	/** Audio sampling rate forced on the engine; echo suppression works with 8000 or 16000 only. */
	public final Key<Integer> samplingRateOverride = new Key<>("samplingRateOverride");

	public final Key<Boolean> echoSuppression = new Key<>("echoSuppression");

	/** Wizard steps shown on the first start, separated by ','. */
	public final Key<String> initialWizardSteps = new Key<>("initialWizardSteps");

	public Preferences() {
	}

	/** Called by the engine right after construction, before the object is published. */
	public void overrideDefaults() {
	}

	/** Called by the engine for an exception caught on its side. */
	public void logException(Throwable t) {
		LOG.error("Exception reported by the SDK: %s", t);
	}

	/**
	 * Asked by the engine for each incoming event: 0 accepts it, anything else rejects it.
	 */
	public int canAcceptIncomingEvent(Event event) {
		return 0;
	}

	/** A key whose value the app reads and the provisioning or the engine writes. */
	public class ROKey<T> {
		private final String mName;
		private Type mType;

		public ROKey(String name) {
			mName = name;
		}

		public String getName() {
			return mName;
		}

		@SuppressWarnings("unchecked")
		public T get() {
			if (Instance.Settings.hasValue(mName)) {
				// Stored values are converted on every read, e.g. " yes " stored for a Boolean key
				// reads as true.
				return (T) convert(Instance.Settings.getValue(mName), type());
			}
			return (T) getDefault();
		}

		/** True when the settings batch now being reported changed this key. */
		public boolean hasChanged() {
			return Instance.Settings.hasChanged(mName);
		}

		Object getDefault() {
			// An override wins over the engine's default. Because containsKey is tested, an
			// override of null counts too.
			if (mDefaults.containsKey(mName)) {
				return mDefaults.get(mName);
			}
			if (Instance.Settings.hasDefault(mName)) {
				return convert(Instance.Settings.getDefault(mName), type());
			}
			Type type = type();
			if (type == Boolean.class) {
				return false;
			}
			if (type == Integer.class) {
				return 0;
			}
			return null;
		}

		/** The T of the field that holds this key (Kotlin and Java keep it in the field's signature). */
		private Type type() {
			if (mType == null) {
				// Set before the search, so a key that no field holds settles on Object. convert
				// then returns its stored values unchanged.
				mType = Object.class;
				for (Class<?> cls = Preferences.this.getClass(); cls != null; cls = cls.getSuperclass()) {
					for (Field f : cls.getDeclaredFields()) {
						if (!ROKey.class.isAssignableFrom(f.getType())) {
							continue;
						}
						try {
							f.setAccessible(true);
							// Fields are matched by identity against this key, so two fields
							// holding keys with the same name each find their own type.
							if (f.get(Preferences.this) == this && f.getGenericType() instanceof ParameterizedType) {
								mType = ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
								return mType;
							}
						} catch (ReflectiveOperationException | RuntimeException ignored) {
							// not readable: keep looking
						}
					}
				}
			}
			return mType;
		}

		@Override
		public String toString() {
			return mName + "=" + get();
		}
	}

	/** A key the app also writes. */
	public class Key<T> extends ROKey<T> {
		public Key(String name) {
			super(name);
		}

		public void set(T value) {
			// old includes the default, so setting a value equal to the current default still
			// stores it but fires no onChanged.
			Object old = get();
			Instance.Settings.setValue(getName(), value);
			if (!Objects.equals(old, value)) {
				Instance.Settings.onChanged(getName());
			}
		}

		/** Back to the default value. */
		public void reset() {
			Object old = get();
			Instance.Settings.removeValue(getName());
			// Compared against the default now in effect, e.g. stored 5 over a default of 5 is
			// removed without onChanged.
			if (!Objects.equals(old, get())) {
				Instance.Settings.onChanged(getName());
			}
		}

		public void overrideDefault(T value) {
			mDefaults.put(getName(), value);
		}
	}

	/** Turns a stored value (e.g. text from provisioning) into the key's type. */
	static Object convert(Object value, Type type) {
		// Only strings are converted. Other stored objects, String keys and generic types such as
		// List<String> pass through as they are.
		if (value == null || !(value instanceof String) || type == String.class || !(type instanceof Class)) {
			return value;
		}
		String s = ((String) value).trim();
		Class<?> cls = (Class<?>) type;
		try {
			if (cls == Boolean.class) {
				// Any other text, e.g. "0" or "no", reads as false.
				return s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes");
			}
			if (cls == Integer.class) {
				// Blank text reads as unset (null), not 0; "12x" throws and ends in the warning
				// below with null.
				return s.isEmpty() ? null : Integer.valueOf(s);
			}
			if (cls == Long.class) {
				return s.isEmpty() ? null : Long.valueOf(s);
			}
			if (cls == File.class) {
				return s.isEmpty() ? null : new File(s);
			}
			if (cls.isEnum()) {
				// Constant names match case-insensitively first, e.g. "PUSH" for a constant named
				// push. Otherwise a static from(String) on the enum is tried, and an enum without
				// one reads as null.
				for (Object c : cls.getEnumConstants()) {
					if (((Enum<?>) c).name().equalsIgnoreCase(s)) {
						return c;
					}
				}
				try {
					return cls.getMethod("from", String.class).invoke(null, s);
				} catch (NoSuchMethodException e) {
					return null;
				}
			}
		} catch (ReflectiveOperationException | RuntimeException e) {
			LOG.warning("Stored value %s is not a %s", s, cls.getSimpleName());
			return null;
		}
		return value;
	}
}
