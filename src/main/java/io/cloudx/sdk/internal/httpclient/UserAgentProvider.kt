/*
 * Supplies the User-Agent string for HTTP requests: the first read of userAgent asks WebView for
 * its default, and if that throws, it builds a browser-style string from DeviceInfoProvider data.
 * instance() hands out a provider obtained through a ContextSingleton, which builds it with
 * DeviceInfoProvider.instance.
 */
package io.cloudx.sdk.internal.httpclient

import android.content.Context
import android.webkit.WebSettings
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.util.ContextSingleton

class UserAgentProvider(
    private val context: Context,
    private val deviceInfoProvider: DeviceInfoProvider
) {

    private val logger = CXLogger.forComponent("UserAgentProvider")

    /**
     * The effective User-Agent for this device: the real WebView default when available,
     * otherwise a fallback built from device info. Lazy — computed once and cached.
     */
    val userAgent: String by lazy {
        // Whichever branch returns becomes the cached lazy value, so after one failure the
        // fallback string is kept and the WebView call is not retried.
        try {
            WebSettings.getDefaultUserAgent(context)
        } catch (e: Exception) {
            // Fall back to a synthesized UA.
            logger.w("Failed to get WebView user agent, using fallback", e)
            buildFallbackUserAgent()
        }
    }

    private fun buildFallbackUserAgent(): String {
        val deviceInfo = deviceInfoProvider.getDeviceInfo()
        // Blank values are replaced with fixed defaults so the string never has empty slots.
        val osVersion = deviceInfo.osVersion.takeIf { it.isNotBlank() } ?: "10"
        val model = deviceInfo.model.takeIf { it.isNotBlank() } ?: "Android"
        val mobileMarker = if (deviceInfo.isTablet) "" else "Mobile "
        return "Mozilla/5.0 (Linux; Android $osVersion; $model) " +
                "AppleWebKit/537.36 (KHTML, like Gecko) " +
                "Chrome/131.0.0.0 $mobileMarker" +
                "Safari/537.36"
    }

    companion object {
        private val singleton = ContextSingleton { ctx ->
            UserAgentProvider(ctx, DeviceInfoProvider.instance(ctx))
        }

        fun instance(context: Context): UserAgentProvider = singleton.get(context)
    }
}
