package io.cloudx.sdk.internal.tracker

import android.content.Context
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.telemetry.postJson
import io.cloudx.sdk.internal.tracker.bulk.EventAM
import io.cloudx.sdk.internal.util.CXResult
import okhttp3.OkHttpClient

/**
 * Posts one event to the tracking endpoint ([endpointUrl], the config's tracking URL) as a JSON
 * object.
 */
internal class EventTrackerApi(
    context: Context,
    private val endpointUrl: String,
    private val httpClient: OkHttpClient = CloudXHttpClient.instance(context),
) {
    suspend fun send(event: EventAM): CXResult<Unit> =
        httpClient.postJson(endpointUrl, event.toJson().toString())
}
