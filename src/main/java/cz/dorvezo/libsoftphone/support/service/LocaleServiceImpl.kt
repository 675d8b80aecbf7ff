/*
 * Reads the 24-hour choice from the system's DateFormat setting, passing the service itself as the
 * Context.
 */
package cz.dorvezo.libsoftphone.support.service

import android.text.format.DateFormat
import cz.dorvezo.ali.sm.ServiceImpl
import cz.dorvezo.libsoftphone.support.SDKServices

class LocaleServiceImpl : ServiceImpl<SDKServices.Service>(), LocaleService {
    override fun is24HourFormat(): Boolean = DateFormat.is24HourFormat(this)
}
