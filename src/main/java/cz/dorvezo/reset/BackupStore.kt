/*
 * Keeps named byte values in insertion order and packs them into one versioned blob and back. A
 * typed value is stored through a Serializer, which turns it into bytes on add and back on read,
 * so reads must use the serializer the value was added with. dump writes the version, the entry
 * count, then each key in modified UTF-8 followed by its length-prefixed bytes. load reads that
 * same layout, so the two must change together.
 */
package cz.dorvezo.reset

import androidx.core.os.LocaleListCompat
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

/**
 * Key/value blob that the platform part of the app puts into the backup: each value is turned
 * into bytes by its [Serializer].
 */
class BackupStore {
    /**
     * LinkedHashMap keeps insertion order, so dump writes entries in the order they were first
     * added. Adding an existing key again replaces its bytes but keeps its place.
     */
    private val entries = LinkedHashMap<String, ByteArray>()

    interface Serializer<T> {
        fun serialize(value: T): ByteArray
        fun deserialize(bytes: ByteArray): T
    }

    /** Serializes the application locales as their language tags. */
    class LocaleListSerializer : Serializer<LocaleListCompat> {
        override fun serialize(value: LocaleListCompat): ByteArray = value.toLanguageTags().toByteArray(Charsets.UTF_8)

        override fun deserialize(bytes: ByteArray): LocaleListCompat =
            LocaleListCompat.forLanguageTags(String(bytes, Charsets.UTF_8))
    }

    fun <T> addKey(key: String, value: T, serializer: Serializer<T>) {
        entries[key] = serializer.serialize(value)
    }

    /**
     * Null when the key is absent. A present key is deserialized again on every call.
     */
    fun <T> getKey(key: String, serializer: Serializer<T>): T? = entries[key]?.let { serializer.deserialize(it) }

    fun dump(): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.writeInt(VERSION)
            out.writeInt(entries.size)
            entries.forEach { (key, value) ->
                out.writeUTF(key)
                out.writeInt(value.size)
                out.write(value)
            }
        }
        return bytes.toByteArray()
    }

    /** Replaces the content with a [dump]; a blob of another version is ignored. */
    fun load(data: ByteArray) {
        // Cleared before the version check, so a blob of another version leaves the store empty
        // rather than keeping earlier entries. A truncated blob makes the reads below throw
        // EOFException, and the entries read before that point are kept.
        entries.clear()
        DataInputStream(ByteArrayInputStream(data)).use { input ->
            if (input.readInt() != VERSION) return
            repeat(input.readInt()) {
                val key = input.readUTF()
                val value = ByteArray(input.readInt())
                input.readFully(value)
                entries[key] = value
            }
        }
    }

    private companion object {
        const val VERSION = 1
    }
}
