package io.cloudx.sdk.internal.telemetry

import android.content.Context
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.util.CXResult
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Posts one flushed batch of first-party metrics (see [MetricsTelemetryTracker.flush]) to the
 * config's SDK metrics endpoint, authenticated with the app key.
 */
internal class MetricsTelemetryApi(
    context: Context,
    private val appKey: String,
    private val httpClient: OkHttpClient = CloudXHttpClient.instance(context)
) {
    suspend fun post(endpointUrl: String, payload: JSONObject): CXResult<Unit> =
        httpClient.postJson(endpointUrl, payload.toString(), appKey)
}
