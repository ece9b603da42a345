package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.toFailure
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * POSTs a JSON [body] to [url] and maps the answer the way the telemetry and tracking APIs do:
 * any 2xx is a success, 429 is NETWORK_TOO_MANY_REQUESTS, other 4xx NETWORK_CLIENT_ERROR (not
 * retryable), 5xx NETWORK_SERVER_ERROR, a timeout NETWORK_TIMEOUT and other I/O failures
 * NETWORK_ERROR. [appKey], when given, is sent as a bearer token.
 */
internal suspend fun OkHttpClient.postJson(
    url: String,
    body: String,
    appKey: String? = null,
    retry: RetryStrategy = RetryStrategy.Exponential(3),
): CXResult<Unit> {
    return withIOContext {
        try {
            val request = Request.Builder().url(url)
                .apply { if (appKey != null) withBearerAuth(appKey) }
                .post(body.toRequestBody(JSON_MEDIA_TYPE))
                .build()
            executeWithRetry(request, retry, null).use { response ->
                val responseBody = response.body?.string().orEmpty()
                when (response.code) {
                    in 200..299 -> Unit.toSuccess()
                    // Must stay above 400..499, since when takes the first matching branch.
                    429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                    in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP ${response.code}: $responseBody")
                    in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure("HTTP ${response.code}: $responseBody")
                    else -> CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${response.code}: $responseBody")
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A malformed URL from the config lands here too, as an IllegalArgumentException.
            CXResult.Failure(e.toCloudXError())
        }
    }
}
