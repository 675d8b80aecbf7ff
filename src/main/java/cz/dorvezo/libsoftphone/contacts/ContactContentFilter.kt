/*
 * Tests one address text against the chosen filter.
 */
package cz.dorvezo.libsoftphone.contacts

/**
 * What a contact list keeps of a contact's addresses.
 */
enum class ContactContentFilter {
    /** Phone numbers (digits, with an optional leading + and separators). */
    PhoneNumbers,

    /** SIP addresses (sip: URIs or user@host). */
    SipAddresses;

    fun accepts(address: String): Boolean = when (this) {
        // The whole text must be two or more digits, spaces or "()./-" characters, optionally
        // after one "+". So "+420 123/456" passes, while "7" and "abc1" fail.
        PhoneNumbers -> address.matches(Regex("""\+?[\d\s()./-]{2,}"""))
        // The scheme check ignores case, and any text containing '@' also counts.
        SipAddresses -> address.startsWith("sip:", true) || address.contains('@')
    }
}
