/*
 * Six fixed call-screen positions, ordered as declared.
 */
package cz.dorvezo.softphone.functions.data

/**
 * The places for custom buttons on the call screen.
 */
enum class CallScreenSlot {
    Custom1,
    Custom2,
    Custom3,
    Custom4,
    Custom5,
    Custom6,
}
