package io.cloudx.sdk.internal.telemetry

import android.content.Context
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.util.CXResult
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Posts one batch of collected log entries to the config's SDK log endpoint, authenticated with
 * the app key. Sent once, without retries: the next batch follows within one send interval.
 */
internal class RemoteLogTelemetryApi(
    context: Context,
    private val appKey: String,
    private val httpClient: OkHttpClient = CloudXHttpClient.instance(context)
) {
    suspend fun post(endpointUrl: String, payload: JSONObject): CXResult<Unit> =
        httpClient.postJson(endpointUrl, payload.toString(), appKey, RetryStrategy.None)
}
