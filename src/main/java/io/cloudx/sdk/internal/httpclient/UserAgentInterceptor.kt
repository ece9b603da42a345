package io.cloudx.sdk.internal.httpclient

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sets the User-Agent header of every request to [userAgent], replacing OkHttp's default.
 */
internal class UserAgentInterceptor(private val userAgent: String) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(
            chain.request().newBuilder()
                .header("User-Agent", userAgent)
                .build()
        )
}
