/*
 * Builds requests for the call-log server that carry the current cloud id as a header. newBuilder
 * serves OkHttp calls and headers() serves clients that take a header map. Both read the id on
 * every call, so they pick up account changes.
 */
package cz.dorvezo.softphone.history.calllog.viewmodel

import cz.dorvezo.provisioning.ProvisioningService
import okhttp3.Request

/**
 * Requests to the call-log server carry the cloud account's id, which the server keys its log on.
 */
class RemoteCallLogRequestBuilder(private val provisioningService: ProvisioningService) {
    fun newBuilder(url: String): Request.Builder = Request.Builder().url(url).apply {
        // With no current cloud id, the request goes out with no header at all.
        provisioningService.currentCloudId?.let { header(CLOUD_ID_HEADER, it) }
    }

    /** The same credentials as headers for a non-OkHttp client (the media player). */
    fun headers(): Map<String, String> =
        provisioningService.currentCloudId?.let { mapOf(CLOUD_ID_HEADER to it) } ?: emptyMap()

    private companion object {
        const val CLOUD_ID_HEADER = "X-Cloud-Id"
    }
}
