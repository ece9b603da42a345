package io.cloudx.sdk.internal.httpclient

import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * CloudX SDK HTTP client factory.
 *
 * # Interceptors
 *
 * The factory configures the following interceptors:
 * - [UserAgentInterceptor]: Adds custom User-Agent header to all requests
 * - [createLoggingInterceptor]: Logs HTTP requests/responses through the SDK logger
 *
 * # Metrics
 *
 * Network metrics are tracked via [MetricsEventListener], which hooks into OkHttp's
 * EventListener system to capture timing and status without manual instrumentation.
 *
 * # Network Configuration
 *
 * The client is configured with the following defaults:
 * - Connection timeout: 15 seconds
 * - Read/Write/Call timeout: 30 seconds
 * - No automatic retry on connection failure
 *
 * # Connection Pooling
 *
 * OkHttp's default connection pooling is enabled. The client should be reused
 * for multiple requests to benefit from connection pooling.
 *
 * # Usage
 *
 * ```kotlin
 * val client = CloudXHttpClient.instance(context)
 * ```
 */
internal object CloudXHttpClient {
    /**
     * The builder runs inside ContextSingleton, so the User-Agent is read from that context when
     * the client is built, not per request. The User-Agent interceptor is added before logging, so
     * logged requests show that header. Connection retries are off so that only executeWithRetry
     * decides whether a request is sent again.
     */
    private val singleton = ContextSingleton { context ->
        OkHttpClient.Builder()
            .addInterceptor(UserAgentInterceptor(UserAgentProvider.instance(context).userAgent))
            .addInterceptor(createLoggingInterceptor())
            .eventListenerFactory(MetricsEventListener.factory())
            .connectTimeout(15L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.SECONDS)
            .writeTimeout(30L, TimeUnit.SECONDS)
            .callTimeout(30L, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()
    }

    /**
     * Returns the shared OkHttpClient instance for making HTTP requests.
     *
     * @param context the application context
     * @return an instance of OkHttpClient
     */
    fun instance(context: Context): OkHttpClient = singleton.get(context)
}
