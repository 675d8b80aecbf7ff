/*
 * Immutable value that pairs a scheme string with its link Type. Equality and hash cover both, so
 * the same string under two types gives two distinct values, and toString shows both, e.g.
 * "sip:(Call)". The value is kept as given; SupportedSchemesServiceImpl lowercases schemes before
 * storing them and before matching.
 */
package cz.dorvezo.deeplink.entity;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * A URI scheme the app handles, with the kind of link it carries.
 */
public final class SupportedScheme {
	/** What a link of the scheme asks for. Serializable, so it can travel as an intent extra. */
	public enum Type {
		Call,
		Message,
		Provisioning,
		ProvLink,
		Command
	}

	private final String mValue;
	private final Type mType;

	public SupportedScheme(@NonNull String value, @NonNull Type type) {
		mValue = value;
		mType = type;
	}

	@NonNull
	public String getValue() {
		return mValue;
	}

	@NonNull
	public Type getType() {
		return mType;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SupportedScheme)) {
			return false;
		}
		SupportedScheme other = (SupportedScheme) o;
		return mValue.equals(other.mValue) && mType == other.mType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(mValue, mType);
	}

	@NonNull
	@Override
	public String toString() {
		return mValue + ":(" + mType + ")";
	}
}
