/*
 * An SDK service answering whether times are shown in 24-hour format.
 */
package cz.dorvezo.libsoftphone.support.service

import cz.dorvezo.libsoftphone.support.SDKServices

/**
 * The user's locale settings as the app shows times and dates.
 */
interface LocaleService : SDKServices.Service {
    fun is24HourFormat(): Boolean
}
