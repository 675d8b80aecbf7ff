/*
 * Declares a service that hands out one disk cache of downloaded recordings per kind of recording.
 * Each cache gives its media3 Cache to the player and can drop a single recording, keyed by its
 * URL.
 */
package cz.dorvezo.softphone.history.calllog.service

import androidx.media3.datasource.cache.Cache
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel

/**
 * Disk caches of downloaded recordings, one per kind of recording.
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Runtime)
interface PlaybackCacheService : ApplicationServices.Service {
    enum class Type { Call, VoiceMail }

    interface PlaybackCache {
        fun getCache(): Cache

        /** Drops what the cache holds for [key] (a recording's URL). */
        fun remove(key: String)
    }

    fun getCache(type: Type): PlaybackCache
}
