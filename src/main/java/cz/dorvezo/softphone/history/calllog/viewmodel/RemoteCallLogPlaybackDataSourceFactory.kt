/*
 * Builds media3 data sources for recordings that read through a disk cache first and fetch from
 * HTTP on a miss, sending the call-log server's headers. The headers are read once, when the
 * factory is constructed, and every source it creates reuses them.
 */
package cz.dorvezo.softphone.history.calllog.viewmodel

import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource

/**
 * Data sources for recordings on the call-log server: HTTP with the server's credentials, through
 * the playback cache so a replay does not download again.
 */
@UnstableApi
class RemoteCallLogPlaybackDataSourceFactory(
    requestBuilder: RemoteCallLogRequestBuilder,
    cache: Cache,
) : DataSource.Factory {
    /**
     * The cache wraps the HTTP upstream, so a recording that is already cached plays without a
     * network request.
     */
    private val factory = CacheDataSource.Factory()
        .setCache(cache)
        .setUpstreamDataSourceFactory(
            DefaultHttpDataSource.Factory().setDefaultRequestProperties(requestBuilder.headers())
        )

    /**
     * Each call returns a new source that shares the same cache and headers.
     */
    override fun createDataSource(): DataSource = factory.createDataSource()
}
