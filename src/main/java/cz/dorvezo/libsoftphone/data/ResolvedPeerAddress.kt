/*
 * Computes the display text from the stored URI on each read. A text with no colon is kept from
 * its start, so "alice@host" gives "alice".
 */
package cz.dorvezo.libsoftphone.data

/**
 * A peer's address as shown to the user: the user part of a SIP/tel URI without the scheme,
 * parameters and domain ("sip:+420123@host;user=phone" -> "+420123").
 */
class ResolvedPeerAddress(val uri: String) {
    val humanReadable: String
        get() = uri.substringAfter(':', uri).substringBefore(';').substringBefore('@')
}
