package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXFullscreenAdListener
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.AdSource
import io.cloudx.sdk.internal.toDto
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Loads and shows one full-screen ad at a time for an ad unit, shared by interstitial and
 * rewarded ads.
 *
 * load runs an auction through [adLoader] unless one is running or a ready ad is waiting (then it
 * reports that ad as loaded again). show hands the loaded ad over to the screen; each loaded ad is
 * shown at most once. A show without a ready ad reports onAdDisplayFailed.
 *
 * While an ad is shown, its delegate events are mapped by [processSpecificEvent] (run with the
 * event as receiver and the ad as argument) into [FullscreenAdEvent]s; null means the format
 * handled the event itself. An error reported during the show ends it with onAdDisplayFailed.
 */
internal class FullscreenAdManager<D : FullscreenAdAdapterDelegate<E>, E>(
    loggerName: String,
    private val adUnitId: String,
    private val adFormat: CloudXAdFormat,
    private val adLoader: AdSource<D>,
    private val processSpecificEvent: E.(CloudXAd) -> FullscreenAdEvent?,
) : CloudXDestroyable {

    private val logger = CXLogger.forAdUnit(loggerName, adUnitId)
    private val scope = ThreadUtils.createMainScope(loggerName)

    var listener: CloudXFullscreenAdListener? = null
    var revenueListener: CloudXAdRevenueListener? = null

    private var loadJob: Job? = null
    private var loadedAd: D? = null
    private var shownAd: D? = null
    private var isDestroyed = false

    fun load() {
        if (isDestroyed) return
        if (loadJob?.isActive == true) {
            logger.i("load() ignored: a load is already in progress")
            return
        }
        val waiting = loadedAd
        if (waiting != null && waiting.isAdReady()) {
            logger.i("load(): an ad is already loaded")
            listener?.onAdLoaded(waiting.toDto())
            return
        }
        discardLoadedAd()

        loadJob = scope.launch {
            when (val result = adLoader.load()) {
                is CXResult.Success -> {
                    loadedAd = result.value
                    logger.i("Ad loaded from ${result.value.networkName}")
                    listener?.onAdLoaded(result.value.toDto())
                }

                is CXResult.Failure -> {
                    logger.w("Ad failed to load: ${result.error}")
                    listener?.onAdLoadFailed(adUnitId, result.error)
                }
            }
        }
    }

    fun isAdReady(): Boolean = loadedAd?.isAdReady() == true

    fun show(activity: Activity, placement: String?, customData: String?) {
        if (isDestroyed) return
        val ad = loadedAd
        if (ad == null || !ad.isAdReady()) {
            logger.w("show() called without a ready ad")
            discardLoadedAd()
            listener?.onAdDisplayFailed(
                UnloadedErrorCloudXAd(adFormat, adUnitId, placement),
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError()
            )
            return
        }
        loadedAd = null
        shownAd = ad

        // Both collectors subscribe before show(), so no event emitted by the show is missed.
        val showJob = Job(scope.coroutineContext[Job])
        scope.launch(showJob, start = CoroutineStart.UNDISPATCHED) {
            ad.event.collect { event ->
                when (event.processSpecificEvent(ad.toDto())) {
                    FullscreenAdEvent.Show -> listener?.onAdDisplayed(ad.toDto())
                    FullscreenAdEvent.Impression -> revenueListener?.onAdRevenuePaid(ad.toDto())
                    FullscreenAdEvent.Click -> listener?.onAdClicked(ad.toDto())
                    FullscreenAdEvent.Hide -> {
                        listener?.onAdHidden(ad.toDto())
                        endShow(ad, showJob)
                    }
                    null -> Unit
                }
            }
        }
        scope.launch(showJob, start = CoroutineStart.UNDISPATCHED) {
            // Skips an error the ad held before this show.
            val error = ad.lastErrorEvent.drop(1).filterNotNull().first()
            logger.w("Ad failed during show: $error")
            listener?.onAdDisplayFailed(ad.toDto(), error)
            endShow(ad, showJob)
        }
        ad.show(activity, placement, customData)
    }

    private fun endShow(ad: D, showJob: Job) {
        if (shownAd === ad) shownAd = null
        ad.destroy()
        showJob.cancel()
    }

    private fun discardLoadedAd() {
        loadedAd?.destroy()
        loadedAd = null
    }

    override fun destroy() {
        isDestroyed = true
        scope.cancel()
        discardLoadedAd()
        shownAd?.destroy()
        shownAd = null
        listener = null
        revenueListener = null
    }
}
