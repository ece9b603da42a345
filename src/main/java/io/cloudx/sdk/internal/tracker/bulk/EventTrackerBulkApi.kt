package io.cloudx.sdk.internal.tracker.bulk

import android.content.Context
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.telemetry.postJson
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import okhttp3.OkHttpClient
import org.json.JSONArray

/**
 * Posts a batch of events to the tracking bulk endpoint ([endpointUrl], the tracking URL with
 * "/bulk") as one JSON array.
 */
internal class EventTrackerBulkApi(
    context: Context,
    private val endpointUrl: String,
    private val httpClient: OkHttpClient = CloudXHttpClient.instance(context),
) {
    /** An empty batch succeeds without a request. */
    suspend fun send(events: List<EventAM>): CXResult<Unit> {
        if (events.isEmpty()) return Unit.toSuccess()
        val body = JSONArray().also { array -> events.forEach { array.put(it.toJson()) } }
        return httpClient.postJson(endpointUrl, body.toString())
    }
}
