/*
 * Lets hosted screens reach the contact picker that their activity created.
 */
package cz.dorvezo.softphone.app

import cz.dorvezo.softphone.contact.ContactPicker

/**
 * Owns a contact picker registered before it started, for the screens it hosts.
 */
interface ContactPickerOwner {
    val contactPicker: ContactPicker
}
