package io.cloudx.sdk.internal.ilrd

import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.telemetry.postJson
import io.cloudx.sdk.internal.util.CXResult
import okhttp3.OkHttpClient

/**
 * Sends serialized ILRD events to the ILRD endpoint.
 */
internal interface IlrdTrackerApi {
    /** Posts one event, [json] being its JSON object as a string. */
    suspend fun send(json: String): CXResult<Unit>
}

/**
 * Posts each event to [baseUrl] (the config's ILRD endpoint), authenticated with the app key
 * ([configKey]). A 5xx, 429 or I/O error is retried up to 3 times.
 */
internal class IlrdTrackerApiImpl(
    private val configKey: String,
    private val baseUrl: String,
    private val httpClient: OkHttpClient,
) : IlrdTrackerApi {
    override suspend fun send(json: String): CXResult<Unit> =
        httpClient.postJson(baseUrl, json, configKey, RetryStrategy.Exponential(3))
}
