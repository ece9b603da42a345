package io.cloudx.sdk.internal

/**
 * Scoped logger that logs under a fixed component tag and, when an adUnitId is given,
 * prefixes every message with it.
 *
 * Usage:
 * ```kotlin
 * // Global scope, no adUnitId
 * private val log = ScopedLogger("DataStoreFacade")
 * log.d("Config loaded")  // → "Config loaded"
 *
 * // Ad-specific scope
 * class BannerAdLoader(private val adUnitId: String) {
 *     private val log = ScopedLogger("BannerAdLoader", adUnitId)
 *     log.d("Load start")  // → "[banner-123] Load start"
 * }
 * ```
 *
 * @param component Component/class name for log tag (e.g., "BannerAdLoader", "DataStoreFacade")
 * @param adUnitId Optional ad unit identifier for context (omit for global components)
 */
internal class ScopedLogger(
    private val component: String,
    private val adUnitId: String? = null
) {
    /**
     * Only a null adUnitId drops the prefix. An empty string still produces "[] message", so
     * global components should leave the argument out.
     */
    private fun format(message: String): String {
        // For example, adUnitId "banner-123" and message "Load start" give "[banner-123] Load
        // start".
        return if (adUnitId != null) "[$adUnitId] $message" else message
    }

    /**
     * Verbose log.
     * @param message Log message (adUnitId will be prepended automatically)
     * @param throwable Optional throwable to log with stack trace
     */
    fun v(message: String, throwable: Throwable? = null) {
        // The tag is always the component name alone, so every ad unit of one component logs under
        // the same tag and only the message prefix tells them apart. All five levels format
        // messages the same way.
        CXLogger.v(component, format(message), throwable)
    }

    /**
     * Debug log.
     * @param message Log message (adUnitId will be prepended automatically)
     * @param throwable Optional throwable to log with stack trace
     */
    fun d(message: String, throwable: Throwable? = null) {
        CXLogger.d(component, format(message), throwable)
    }

    /**
     * Info log.
     * @param message Log message (adUnitId will be prepended automatically)
     * @param throwable Optional throwable to log with stack trace
     */
    fun i(message: String, throwable: Throwable? = null) {
        CXLogger.i(component, format(message), throwable)
    }

    /**
     * Warning log.
     * @param message Log message (adUnitId will be prepended automatically)
     * @param throwable Optional throwable to log with stack trace
     */
    fun w(message: String, throwable: Throwable? = null) {
        CXLogger.w(component, format(message), throwable)
    }

    /**
     * Error log.
     * @param message Log message (adUnitId will be prepended automatically)
     * @param throwable Optional throwable to log with stack trace
     */
    fun e(message: String, throwable: Throwable? = null) {
        CXLogger.e(component, format(message), throwable)
    }
}
