/*
 * Converts each entry of a Bundle into a Kotlin Map keyed by the bundle's key set, with one
 * function per value type that reads every key through the matching typed getter. Nullable getters
 * are asserted with !!, so a missing key or a value of another type throws NullPointerException.
 * filter instead returns a pruned copy of the bundle.
 */
package cz.dorvezo.android.commonsKt

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.core.os.BundleCompat
import java.io.Serializable

fun Bundle.toStringMap() = keySet().associateWith { getString(it)!! }

/**
 * Primitive getters like getBoolean return the type's default (false, 0) for a key holding another
 * type, so these maps fill in defaults instead of failing.
 */
fun Bundle.toBooleanMap() = keySet().associateWith { getBoolean(it) }

fun Bundle.toLongMap() = keySet().associateWith { getLong(it) }

fun Bundle.toIntMap() = keySet().associateWith { getInt(it) }

fun Bundle.toByteMap() = keySet().associateWith { getByte(it) }

fun Bundle.toShortMap() = keySet().associateWith { getShort(it) }

fun Bundle.toFloatMap() = keySet().associateWith { getFloat(it) }

fun Bundle.toDoubleMap() = keySet().associateWith { getDouble(it) }

fun Bundle.toCharMap() = keySet().associateWith { getChar(it) }

fun Bundle.toCharSequenceMap() = keySet().associateWith { getCharSequence(it)!! }

fun Bundle.toCharSequenceArrayMap() = keySet().associateWith { getCharSequenceArray(it)!! }

fun Bundle.toBundleMap() = keySet().associateWith { getBundle(it)!! }

fun Bundle.toBinderMap() = keySet().associateWith { getBinder(it)!! }

fun Bundle.toSizeMap() = keySet().associateWith { getSize(it)!! }

fun Bundle.toSizeFMap() = keySet().associateWith { getSizeF(it)!! }

/**
 * The reified T supplies T::class.java to BundleCompat, which checks each value against that
 * class, so the map values are typed as T.
 */
inline fun <reified T : Parcelable> Bundle.toParcelableMap() = keySet().associateWith {
    BundleCompat.getParcelable(this, it, T::class.java)!!
}

inline fun <reified T : Parcelable> Bundle.toParcelableArrayMap() = keySet().associateWith {
    BundleCompat.getParcelableArray(this, it, T::class.java)!!
}

inline fun <reified T : Parcelable> Bundle.toParcelableArrayListMap() = keySet().associateWith {
    BundleCompat.getParcelableArrayList(this, it, T::class.java)!!
}

inline fun <reified T : Parcelable> Bundle.toSparseParcelableArrayMap() = keySet().associateWith {
    BundleCompat.getSparseParcelableArray(this, it, T::class.java)!!
}

/**
 * The declared return type widens the values to Serializable, so callers do not get T back despite
 * the reified parameter.
 */
inline fun <reified T : Serializable> Bundle.toSerializableMap(): Map<String, Serializable> = keySet().associateWith {
    // Below API 33 the untyped getter is used, and the cast to reified T throws ClassCastException
    // on a mismatch. The typed getter returns null instead, which !! turns into
    // NullPointerException.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        @Suppress("DEPRECATION", "UNCHECKED_CAST")
        getSerializable(it)!! as T
    } else {
        getSerializable(it, T::class.java)!!
    }
}

fun Bundle.toByteArrayMap() = keySet().associateWith { getByteArray(it)!! }

fun Bundle.toShortArrayMap() = keySet().associateWith { getShortArray(it)!! }

fun Bundle.toCharArrayMap() = keySet().associateWith { getCharArray(it)!! }

fun Bundle.toIntArrayMap() = keySet().associateWith { getIntArray(it)!! }

fun Bundle.toLongArrayMap() = keySet().associateWith { getLongArray(it)!! }

fun Bundle.toFloatArrayMap() = keySet().associateWith { getFloatArray(it)!! }

fun Bundle.toDoubleArrayMap() = keySet().associateWith { getDoubleArray(it)!! }

fun Bundle.toBooleanArrayMap() = keySet().associateWith { getBooleanArray(it)!! }

fun Bundle.toCharSequenceArrayListMap() = keySet().associateWith { getCharSequenceArrayList(it)!! }

fun Bundle.toStringArrayListMap() = keySet().associateWith { getStringArrayList(it)!! }

fun Bundle.toIntegerArrayListMap() = keySet().associateWith { getIntegerArrayList(it)!! }

/**
 * Returns a copy of this bundle keeping only the entries for which [action] returns true.
 */
fun Bundle.filter(action: (String, Bundle) -> Boolean): Bundle {
    // Removing from a copy leaves the receiver unchanged and never alters the key set being
    // iterated.
    val bundle = Bundle(this)
    // action is given the original bundle, so it sees every entry. With keys a, b and c and an
    // action that accepts only "a", b and c are removed and the copy holds a.
    keySet()
        .filterNot { action(it, this) }
        .forEach { bundle.remove(it) }
    return bundle
}
