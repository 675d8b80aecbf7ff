/*
 * Names the troubleshooting aids that a setting can switch on.
 */
package cz.dorvezo.util

/**
 * Which troubleshooting aid is on: none, or logging of the SIP traffic.
 */
enum class TroubleshootingSetting {
    None,
    SipTrafficLogging
}
