/*
 * Gives a default close() that walks the implementing class's fields by reflection and closes
 * every AutoCloseable it finds, going into map values and iterables.
 */
package cz.dorvezo.util

/**
 * Closing closes what the object holds: its AutoCloseable properties, and those inside its
 * collections and maps, recursively.
 */
interface RecursiveAutoCloseable : AutoCloseable {
    override fun close() {
        // Only fields the runtime class declares itself are read, not those of its superclasses.
        javaClass.declaredFields.forEach { field ->
            field.isAccessible = true
            closeValue(field.get(this))
        }
    }

    private fun closeValue(value: Any?) {
        when (value) {
            is AutoCloseable -> value.close()
            is Map<*, *> -> value.values.forEach { closeValue(it) }
            is Iterable<*> -> value.forEach { closeValue(it) }
        }
    }
}
