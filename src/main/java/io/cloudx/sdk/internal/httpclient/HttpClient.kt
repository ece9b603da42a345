package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.LogcatHandler
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Creates an OkHttp logging interceptor.
 *
 * Logs at BODY level (includes headers + body) when the SDK log level is not NONE.
 * Otherwise uses NONE to avoid performance overhead. The Authorization header is redacted.
 *
 * @return configured HttpLoggingInterceptor
 */
internal fun createLoggingInterceptor() = HttpLoggingInterceptor { message ->
    CXLogger.d("CloudXHttpClient", message)
}.apply {
    // The level is fixed when the interceptor is created. Changing LogcatHandler.minLevel later
    // does not switch body logging on or off.
    val loggingLevel = if (LogcatHandler.minLevel != CloudXLogLevel.NONE) {
        HttpLoggingInterceptor.Level.BODY
    } else {
        HttpLoggingInterceptor.Level.NONE
    }

    level = loggingLevel
    // BODY logs every header, so the Authorization value is masked.
    redactHeader("Authorization")
}
