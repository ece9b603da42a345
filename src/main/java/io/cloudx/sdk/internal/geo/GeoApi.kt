/*
 * Sends a HEAD request to the configured URL on the IO context and turns the outcome into a
 * CXResult. On HTTP 200 with at least one header, the response headers become a name-to-value map.
 * Every other status, an empty header set, an I/O error or any other exception becomes a failure
 * carrying a CloudXErrorCode. Coroutine cancellation is rethrown rather than reported as a
 * failure.
 */
package io.cloudx.sdk.internal.geo

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ScopedLogger
import io.cloudx.sdk.internal.httpclient.CXRequestType
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.toFailure
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * API for fetching geo data from the CloudX geo endpoint.
 */
internal class GeoApi(
    context: Context,
    private val url: String,
    private val httpClient: OkHttpClient = CloudXHttpClient.instance(context)
) {
    private val logger: ScopedLogger = CXLogger.forComponent("GeoApi")

    /**
     * Perform HEAD request to geo endpoint and return headers on success.
     * @return CXResult<Map<String, String>> where success contains geo headers, failure contains error details.
     */
    suspend fun fetchGeoHeaders(): CXResult<Map<String, String>> = withIOContext {
        val request = Request.Builder()
            .url(url)
            .tag(CXRequestType::class.java, CXRequestType.GEO)
            .head()
            .build()

        // Constant strategy with maxRetries = 1, passed with a null timeout to executeWithRetry on
        // the shared client.
        val retryStrategy = RetryStrategy.Constant(maxRetries = 1)

        try {
            val response = httpClient.executeWithRetry(
                request = request,
                retry = retryStrategy,
                timeoutMs = null
            )

            // use closes the response on every branch, including the failure results.
            response.use {
                // Read before the status is checked so that error messages can include it; a HEAD
                // response normally has no body, and orEmpty turns a null body into an empty
                // string.
                val body = it.body?.string().orEmpty()
                when (it.code) {
                    200 -> {
                        // Extract headers as a map
                        val headers = mutableMapOf<String, String>()
                        // If a header name repeats, the later value overwrites the earlier one, so
                        // only the last value is kept.
                        it.headers.forEach { (name, value) ->
                            headers[name] = value
                        }

                        if (headers.isNotEmpty()) {
                            headers.toSuccess()
                        } else {
                            logger.w("No headers found in response")
                            CloudXErrorCode.NETWORK_INVALID_RESPONSE.toFailure("No headers found in response")
                        }
                    }

                    204 -> {
                        // No Content - this is not expected for successful geo responses
                        CloudXErrorCode.INTERNAL_ERROR.toFailure("Unexpected status: ${it.code}")
                    }

                    // HTTP 429 "Too Many Requests" (rate limiting)
                    429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()

                    in 400..499 -> {
                        // Covers every 4xx except 429, because when takes the first matching
                        // branch and 429 is listed earlier.
                        CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP ${it.code}: $body")
                    }

                    in 500..599 -> {
                        CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure("HTTP ${it.code}: $body")
                    }

                    else -> {
                        // Covers any remaining status, such as 201 or 301, which becomes a generic
                        // network error.
                        CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${it.code}: $body")
                    }
                }
            }
        } catch (ce: CancellationException) {
            // Propagate cancellation; do not treat as failure.
            throw ce
        } catch (e: InterruptedIOException) {
            // Must come before the IOException catch, since InterruptedIOException, including
            // socket timeouts, is a subclass of IOException.
            CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
        } catch (e: IOException) {
            CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
        } catch (e: Exception) {
            // Any other exception from the call or from handling the response is reported as an
            // internal error.
            CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
        }
    }
}
