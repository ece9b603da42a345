/*
 * Counts ad impressions per ad type and clicks per auction id, and measures time since
 * construction. Every method is synchronized on the instance, so the maps and the first-impression
 * flag can be shared across threads. getMetrics builds a snapshot each call without resetting
 * anything.
 */
package io.cloudx.sdk.internal.tracker

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.util.utcNowEpochMillis
import java.util.concurrent.TimeUnit

internal class SessionMetricsTracker {

    private var firstImpressionRecorded = false

    /**
     * Session start is the construction time; all durations are measured from it.
     */
    private val sessionStartTimeMillis = utcNowEpochMillis()

    /**
     * withDefault makes getValue return 0 for unseen keys, so increments need no null check.
     */
    private val impressionCounts = mutableMapOf<AdType, Int>().withDefault { 0 }

    private val clickCountsByAuctionId = mutableMapOf<String, Int>().withDefault { 0 }

    @Synchronized
    fun maybeRecordFirstImpression(): Long? {
        // Only the first call returns elapsed millis; every later call returns null.
        return if (!firstImpressionRecorded) {
            firstImpressionRecorded = true
            utcNowEpochMillis() - sessionStartTimeMillis
        } else {
            null
        }
    }

    @Synchronized
    fun recordImpression(adType: AdType) {
        impressionCounts[adType] = impressionCounts.getValue(adType) + 1
    }

    @Synchronized
    fun incrementAndGetClickCount(auctionId: String): Int {
        val newClickCount = clickCountsByAuctionId.getValue(auctionId) + 1
        clickCountsByAuctionId[auctionId] = newClickCount
        return newClickCount
    }

    @Synchronized
    fun getMetrics(): SessionMetrics {
        val sessionDurationMillis = utcNowEpochMillis() - sessionStartTimeMillis
        // toSeconds truncates, so 2999 ms becomes 2.0, not 2.999.
        val sessionDurationSeconds = TimeUnit.MILLISECONDS.toSeconds(sessionDurationMillis).toFloat()

        val bannerStandardImpressions = impressionCounts.getValue(AdType.Banner.Standard)
        val bannerMrecImpressions = impressionCounts.getValue(AdType.Banner.MREC)
        val interstitialImpressions = impressionCounts.getValue(AdType.Interstitial)
        val rewardedImpressions = impressionCounts.getValue(AdType.Rewarded)

        // The total sums every recorded type, including any not broken out below.
        return SessionMetrics(
            sessionImpsAll = impressionCounts.values.sum(),
            sessionImpsBanner = bannerStandardImpressions,
            sessionImpsMrec = bannerMrecImpressions,
            sessionImpsInterstitial = interstitialImpressions,
            sessionImpsRewarded = rewardedImpressions,
            sessionDuration = sessionDurationSeconds
        )
    }
}
