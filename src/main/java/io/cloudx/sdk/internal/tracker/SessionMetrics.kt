package io.cloudx.sdk.internal.tracker

/**
 * Impression counts and duration of the current session, as [SessionMetricsTracker.getMetrics]
 * reports them.
 *
 * @property sessionImpsAll Impressions of every ad type.
 * @property sessionDuration Whole seconds since the session started.
 */
internal data class SessionMetrics(
    val sessionImpsAll: Int,
    val sessionImpsBanner: Int,
    val sessionImpsMrec: Int,
    val sessionImpsInterstitial: Int,
    val sessionImpsRewarded: Int,
    val sessionDuration: Float,
)
