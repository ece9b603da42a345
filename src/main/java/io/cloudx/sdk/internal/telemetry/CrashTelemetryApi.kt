/*
 * Posts a crash telemetry JSON payload to a caller-given endpoint with bearer auth from the app
 * key, retrying through an exponential retry strategy, and turns the outcome into a CXResult. HTTP
 * status codes and I/O exceptions map to distinct CloudXErrorCode failures, while coroutine
 * cancellation is rethrown.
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
import org.json.JSONObject

internal class CrashTelemetryApi(
    context: Context,
    private val appKey: String,
    private val httpClient: OkHttpClient = CloudXHttpClient.instance(context)
) {

    suspend fun post(endpointUrl: String, payload: JSONObject): CXResult<Unit> {
        val request = Request.Builder().url(endpointUrl)
            .withBearerAuth(appKey)
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()

        val retryStrategy = RetryStrategy.Exponential(3)

        return withIOContext {
            try {
                // `use` closes the response once the body has been read, whichever branch returns.
                httpClient.executeWithRetry(request, retryStrategy, null).use { response ->
                    val body = response.body?.string().orEmpty()
                    // The 429 branch must stay above the 400..499 range because `when` takes the
                    // first match, so a 429 gives NETWORK_TOO_MANY_REQUESTS rather than
                    // NETWORK_CLIENT_ERROR.
                    when (response.code) {
                        200, 204 -> Unit.toSuccess()
                        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                        in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP ${response.code}: $body")
                        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure("HTTP ${response.code}: $body")
                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${response.code}: $body")
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the calling coroutine propagates instead of becoming
                // a failure result.
                throw e
            } catch (e: InterruptedIOException) {
                // InterruptedIOException, which includes socket timeouts, extends IOException, so
                // it must be caught before the IOException branch to be reported as a timeout.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                // Exception boundary: catch all other unexpected exceptions
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }
}
