/*
 * Sends a bid request to a fixed endpoint as a JSON POST and turns the result into a CXResult of
 * BidResponse. requestBid builds the authenticated request and runs it through the retrying client
 * on the IO context. It then maps each status code or exception to success or to a CloudXErrorCode
 * failure. A 200 body goes to parseSuccessBid, which parses it and feeds the TrackingFieldResolver
 * only when parsing succeeds.
 */
package io.cloudx.sdk.internal.bid

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toFailure
import io.cloudx.sdk.internal.httpclient.CXRequestType
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.httpclient.standardCloudXNoContentHandler
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.TrackingFieldResolver
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.withIOContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException

/**
 * Endpoint, timeout and retry count stay fixed for each instance; context only builds the default
 * shared httpClient.
 */
internal class BidApi(
    context: Context,
    /**
     * Endpoint URL for the bid request.
     */
    private val endpointUrl: String,
    /**
     * Request timeout (`timeoutMillis`).
     */
    private val timeoutMillis: Long,
    /**
     * Number of retries for the bid request.
     */
    private val maxRetries: Int,

    private val trackingFieldResolver: TrackingFieldResolver,
    private val eventTracker: EventTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val httpClient: OkHttpClient = CloudXHttpClient.instance(context),
) {
    suspend fun requestBid(
        appKey: String,
        bidRequest: JSONObject,
    ): CXResult<BidResponse> {
        // Tagging with CXRequestType.BID stores the type under its class key, so OkHttp
        // interceptors can read it back through tag(CXRequestType::class.java).
        val request = Request.Builder()
            .url(endpointUrl)
            .withBearerAuth(appKey)
            .tag(CXRequestType::class.java, CXRequestType.BID)
            .post(bidRequest.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()

        val strategy = RetryStrategy.Constant(maxRetries)
        val handler = standardCloudXNoContentHandler()

        return withIOContext {
            try {
                httpClient.executeWithRetry(
                    request = request,
                    retry = strategy,
                    timeoutMs = timeoutMillis,
                ).use { response ->
                    val body = response.body?.string() ?: ""
                    // The body is read once, or is empty when missing, before use closes the
                    // response. 429 must come before 400..499 because when takes the first match;
                    // for example, 404 yields NETWORK_CLIENT_ERROR with "HTTP 404: <body>".
                    when (response.code) {
                        200 -> {
                            parseSuccessBid(body)
                        }

                        204 -> {
                            handler(response, body)
                        }

                        429 -> {
                            CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                        }

                        in 400..499 -> {
                            CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP ${response.code}: $body")
                        }

                        in 500..599 -> {
                            CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure("HTTP ${response.code}: $body")
                        }

                        else -> {
                            CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${response.code}: $body")
                        }
                    }
                }
            } catch (cancellation: CancellationException) {
                // This is rethrown so coroutine cancellation propagates instead of becoming
                // INTERNAL_ERROR in the generic catch below.
                throw cancellation
            } catch (timeout: InterruptedIOException) {
                // InterruptedIOException, the parent of SocketTimeoutException, extends
                // IOException. This catch must therefore precede the IOException one for timeouts
                // to be reported as such.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(timeout.message, timeout)
            } catch (ioe: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(ioe.message, ioe)
            } catch (e: Exception) {
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }

    /**
     * A failure passes through unchanged. Only a Success stores its auctionId and the reparsed
     * body in the resolver.
     */
    internal suspend fun parseSuccessBid(json: String): CXResult<BidResponse> {
        return jsonToBidResponse(json, eventTracker, eventTelemetryTracker).apply {
            if (this is CXResult.Success) trackingFieldResolver.setResponseData(value.auctionId, JSONObject(json))
        }
    }

}
