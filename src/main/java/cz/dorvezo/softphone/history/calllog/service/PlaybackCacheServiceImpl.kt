/*
 * Opens one size-bounded, least-recently-used media3 SimpleCache per recording kind, each in its
 * own folder, and ties its release to the service's stop. getCache builds a cache on first request
 * and gives the same wrapper to every later caller of that kind.
 */
package cz.dorvezo.softphone.history.calllog.service

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import cz.dorvezo.commons.Disposable
import java.io.File

/**
 * One LRU-evicted media3 cache per [PlaybackCacheService.Type] under the app's cache directory,
 * created on first use and released when the service stops.
 */
@OptIn(UnstableApi::class)
class PlaybackCacheServiceImpl : cz.dorvezo.startup.ApplicationServices.ServiceImpl(), PlaybackCacheService {
    /**
     * Holds at most one wrapper per Type; only getCache writes it, under the instance lock.
     */
    private val caches = mutableMapOf<PlaybackCacheService.Type, PlaybackCacheService.PlaybackCache>()

    /**
     * getOrPut is not atomic, and media3 allows only one SimpleCache per folder, so the lock keeps
     * concurrent first calls from opening a second cache on the same folder.
     */
    @Synchronized
    override fun getCache(type: PlaybackCacheService.Type): PlaybackCacheService.PlaybackCache =
        caches.getOrPut(type) {
            // The folder is playback/call or playback/voicemail inside cacheDir, so the two kinds
            // never share files or evict each other.
            val cache = SimpleCache(
                File(cacheDir, "playback/${type.name.lowercase()}"),
                LeastRecentlyUsedCacheEvictor(MAX_BYTES),
                StandaloneDatabaseProvider(this),
            )
            // Releasing on stop frees the folder lock and the database.
            disposeWhenStopped(Disposable { cache.release() })
            // remove deletes the cached data for one URL; the cache itself stays open.
            object : PlaybackCacheService.PlaybackCache {
                override fun getCache(): Cache = cache
                override fun remove(key: String) = cache.removeResource(key)
            }
        }

    private companion object {
        /**
         * 50 MiB (52,428,800 bytes) per kind; beyond that, the least recently used recordings are
         * evicted first.
         */
        const val MAX_BYTES = 50L * 1024 * 1024
    }
}
