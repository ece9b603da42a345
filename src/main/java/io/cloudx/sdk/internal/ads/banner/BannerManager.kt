package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdSource
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.toDto
import io.cloudx.sdk.internal.tracker.metrics.MetricsData
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracker
import io.cloudx.sdk.internal.tracker.metrics.MetricsType
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Loads the banners of one ad unit ([adUnitId]) and refreshes them.
 *
 * load loads a banner at once, visible or not, so one is ready when the view is shown. After each
 * load, while auto-refresh is on, the next banner is loaded once the view has been visible
 * ([bannerVisibility]) for [refreshSeconds] seconds; time while hidden does not count. A refresh
 * interval under one second turns auto-refresh off. A newly loaded banner replaces the previous
 * one, which is destroyed.
 */
internal class BannerManager(
    private val adUnitId: String,
    private val adLoader: AdSource<BannerAdapterDelegate>,
    private val bannerVisibility: StateFlow<Boolean>,
    private val refreshSeconds: Int,
    private val metricsTracker: MetricsTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
) : CloudXDestroyable {

    private val logger = CXLogger.forAdUnit("BannerManager", adUnitId)
    private val scope = ThreadUtils.createMainScope("BannerManager")

    var listener: CloudXAdViewListener? = null
    var revenueListener: CloudXAdRevenueListener? = null

    private var isAutoRefreshEnabled = true
    private var isLoading = false
    private var hasLoadBeenRequested = false

    /** The current load and the refresh cycle after it. */
    private var cycleJob: Job? = null

    private var currentBanner: BannerAdapterDelegate? = null
    private var currentBannerEvents: Job? = null

    fun load() {
        if (isLoading) {
            logger.i("load() ignored: a load is already in progress")
            return
        }
        hasLoadBeenRequested = true
        cycleJob?.cancel()
        cycleJob = scope.launch {
            loadBanner()
            refreshWhileEnabled()
        }
    }

    fun startAutoRefresh() {
        if (isAutoRefreshEnabled) return
        isAutoRefreshEnabled = true
        if (hasLoadBeenRequested && cycleJob?.isActive != true) {
            cycleJob = scope.launch { refreshWhileEnabled() }
        }
    }

    /** A load in progress completes; no further refresh follows it. */
    fun stopAutoRefresh() {
        isAutoRefreshEnabled = false
        if (!isLoading) cycleJob?.cancel()
    }

    private suspend fun refreshWhileEnabled() {
        while (isAutoRefreshEnabled && refreshSeconds > 0) {
            waitVisibleSeconds(refreshSeconds)
            if (!isAutoRefreshEnabled) return
            val startedAt = System.currentTimeMillis()
            loadBanner()
            val durationMillis = System.currentTimeMillis() - startedAt
            metricsTracker.trackMethodCall(MetricsType.Method.BannerRefresh, MetricsData().durationMs(durationMillis))
            metricsTelemetryTracker.track(TelemetryMetric.BannerRefresh(durationMillis))
        }
    }

    /** Counts whole seconds during which the view is visible. */
    private suspend fun waitVisibleSeconds(seconds: Int) {
        repeat(seconds) {
            bannerVisibility.first { it }
            delay(1000)
        }
    }

    private suspend fun loadBanner() {
        isLoading = true
        try {
            when (val result = adLoader.load()) {
                is CXResult.Success -> replaceBanner(result.value)
                is CXResult.Failure -> {
                    logger.w("Banner failed to load: ${result.error}")
                    listener?.onAdLoadFailed(adUnitId, result.error)
                }
            }
        } finally {
            isLoading = false
        }
    }

    private fun replaceBanner(banner: BannerAdapterDelegate) {
        releaseCurrentBanner()
        currentBanner = banner
        currentBannerEvents = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            banner.event.collect { event ->
                when (event) {
                    BannerAdapterDelegateEvent.Show -> listener?.onAdDisplayed(banner.toDto())
                    BannerAdapterDelegateEvent.Impression -> revenueListener?.onAdRevenuePaid(banner.toDto())
                    BannerAdapterDelegateEvent.Click -> listener?.onAdClicked(banner.toDto())
                    BannerAdapterDelegateEvent.Hide -> listener?.onAdHidden(banner.toDto())
                    is BannerAdapterDelegateEvent.Error -> listener?.onAdDisplayFailed(banner.toDto(), event.error)
                    BannerAdapterDelegateEvent.Load -> Unit
                }
            }
        }
        logger.i("Banner loaded from ${banner.networkName}")
        listener?.onAdLoaded(banner.toDto())
    }

    private fun releaseCurrentBanner() {
        currentBannerEvents?.cancel()
        currentBannerEvents = null
        currentBanner?.destroy()
        currentBanner = null
    }

    override fun destroy() {
        scope.cancel()
        releaseCurrentBanner()
        listener = null
        revenueListener = null
    }
}
