/*
 * Each subclass fixes one channel name and builds its BadgeAddress from it. BadgeAddress is a data
 * class, so two instances of the same subclass have equal addresses and reach the same count.
 */
package cz.dorvezo.libsoftphone.badge

/**
 * The parts of the app that show a badge count.
 */
sealed class BadgeChannel(name: String) {
    val address: BadgeAddress = BadgeAddress(name)

    class Browser : BadgeChannel("browser")
    class LinkupMessaging : BadgeChannel("linkupMessaging")
    class Conferencing : BadgeChannel("conferencing")
    class QuickDial : BadgeChannel("quickDial")
    class Calls : BadgeChannel("calls")
    class Contacts : BadgeChannel("contacts")
    class VoiceMail : BadgeChannel("voiceMail")
}
