/*
 * Reads phone rows from the contacts provider, filters them in memory and returns them sorted by
 * name, ignoring case.
 */
package cz.dorvezo.softphone.contact

import android.content.Context
import android.provider.ContactsContract
import cz.dorvezo.softphone.message.data.Participant

/**
 * The device's contacts with a phone number, from Android's contacts provider, sorted by name.
 * A query keeps those whose name or number contains it (case ignored).
 */
object DeviceContacts {
    fun load(context: Context, query: String = ""): List<Participant> {
        val result = mutableListOf<Participant>()
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
        )
        // A failing query, such as one denied for lack of contacts permission, yields an empty
        // list instead of an exception.
        runCatching {
            context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
            )
        }.getOrNull()?.use { cursor ->
            while (cursor.moveToNext()) {
                val name = cursor.getString(0).orEmpty()
                // Rows without a number are skipped, and a missing name becomes empty; a contact
                // with two numbers gives two entries.
                val number = cursor.getString(1) ?: continue
                result += Participant(name, number)
            }
        }
        // A blank query matches everything; "an" matches the name "Anna" and any number or URI
        // containing it.
        val q = query.trim()
        return result
            .filter { q.isEmpty() || it.displayName.contains(q, true) || it.uri.contains(q, true) }
            .sortedBy { it.displayName.lowercase() }
    }
}
