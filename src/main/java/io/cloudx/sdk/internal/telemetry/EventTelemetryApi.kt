/*
 * Sends a batch of telemetry events as one JSON array in a single POST with the app key as bearer
 * auth. The request goes through executeWithRetry with an exponential strategy on the IO context.
 * Status codes and thrown exceptions are mapped to a CXResult, so callers get a success or an
 * error code instead of an exception, except for cancellation.
 */
package io.cloudx.sdk.internal.telemetry

import android.content.Context

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.toFailure

import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

class EventTelemetryApi(
    context: Context,
    private val appKey: String,
    private val httpClient: OkHttpClient = CloudXHttpClient.instance(context)
) {

    suspend fun post(endpointUrl: String, events: List<JSONObject>): CXResult<Unit> {
        // An empty list succeeds at once and sends no request.
        if (events.isEmpty()) return Unit.toSuccess()

        val request = Request.Builder()
            .url(endpointUrl)
            .withBearerAuth(appKey)
            .post(
                JSONArray().also { arr ->
                    events.forEach { arr.put(it) }
                }.toString().toRequestBody(JSON_MEDIA_TYPE)
            )
            .build()

        return withIOContext {
            try {
                // use closes the response after the body is read on every branch.
                httpClient.executeWithRetry(request, RetryStrategy.Exponential(3), null).use { response ->
                    val body = response.body?.string().orEmpty()
                    // 200 and 204 succeed. 429 is matched before the 400..499 range, so it gets
                    // its own code. A 404 with body "x" instead becomes NETWORK_CLIENT_ERROR with
                    // "HTTP 404: x", and any other code, such as 302, becomes NETWORK_ERROR.
                    when (response.code) {
                        200 -> Unit.toSuccess()
                        204 -> Unit.toSuccess()
                        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                        in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP ${response.code}: $body")
                        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure("HTTP ${response.code}: $body")
                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${response.code}: $body")
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops instead of reporting a failure.
                throw e
            } catch (e: InterruptedIOException) {
                // InterruptedIOException is a subclass of IOException, so it must be caught first
                // to be reported as a timeout rather than a generic network error.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }
}
