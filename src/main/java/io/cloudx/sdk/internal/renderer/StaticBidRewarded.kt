/*
 * Wraps a static fullscreen ad built from the markup as a rewarded adapter, forwarding its
 * callbacks to the rewarded listener and reporting completion as the reward. The shared state is a
 * nullable load time: it is set on a successful load and cleared on load or show errors, hide,
 * show and destroy. Both show and isAdReady check it against a one-hour TTL, so a load must
 * succeed before show, and each load allows one show attempt.
 */
package io.cloudx.sdk.internal.renderer

import android.app.Activity
import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.common.service.TimeProviderService
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class StaticBidRewarded(
    context: Context,
    adm: String,
    private val reward: CloudXReward,
    private val listener: CloudXRewardedAdapterListener,
    private val timeProviderService: TimeProviderService = TimeProviderService()
) : CloudXRewardedAdapter {


    private val staticFullscreenAd: FullscreenAd<FullscreenAd.Listener> = StaticFullscreenAd(
        context, adm, object : FullscreenAd.Listener {

            override fun onLoad() {
                // Recording the load time makes the ad ready for show and isAdReady and starts the
                // TTL window.
                loadedAtCurrentTime = timeProviderService.currentTime()
                listener.onLoad()
            }

            override fun onLoadError() {
                loadedAtCurrentTime = null
                listener.onError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
            }

            override fun onShow() {
                listener.onShow()
            }

            override fun onShowError() {
                loadedAtCurrentTime = null
                listener.onError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
            }

            override fun onImpression() {
                listener.onImpression()
            }

            override fun onComplete() {
                // Completing the ad is reported as the user earning the reward given at
                // construction.
                listener.onUserRewarded(reward)
            }

            override fun onClick() {
                listener.onClick()
            }

            override fun onHide() {
                loadedAtCurrentTime = null
                listener.onHide()
            }

        })

    /**
     * Null means there is no showable ad; otherwise it holds the load time, which the expiry check
     * reads as milliseconds.
     */
    private var loadedAtCurrentTime: Long? = null

    private companion object {

        // A loaded ad that has not been shown within this TTL is treated as expired
        private val FULLSCREEN_AD_TTL = 1.toDuration(DurationUnit.HOURS)

    }

    override fun load() {
        staticFullscreenAd.load()
    }

    override fun show(activity: Activity) {
        val error = when {
            loadedAtCurrentTime == null -> CloudXErrorCode.ADAPTER_AD_NOT_READY
            isLoadedAdExpired(loadedAtCurrentTime!!) -> CloudXErrorCode.ADAPTER_AD_EXPIRED
            else -> null
        }

        if (error == null) {
            staticFullscreenAd.show()
        } else {
            listener.onError(error.toCloudXError())
        }
        // Cleared even after a successful show, so a second show call reports not ready instead of
        // showing the same ad again.
        loadedAtCurrentTime = null
    }

    /**
     * A readiness check also discards an expired ad, so a later show reports not ready rather than
     * expired.
     */
    override fun isAdReady(): Boolean = loadedAtCurrentTime?.run {
        if (isLoadedAdExpired(this)) {
            loadedAtCurrentTime = null
            false
        } else {
            true
        }
    } ?: false

    override fun destroy() {
        loadedAtCurrentTime = null
        staticFullscreenAd.destroy()
    }

    /**
     * Example: an ad loaded at 0 and checked at 3,600,000 ms is exactly one hour old and counts as
     * expired, because the comparison includes the limit.
     */
    private fun isLoadedAdExpired(loadedAt: Long): Boolean =
        (timeProviderService.currentTime() - loadedAt).toDuration(DurationUnit.MILLISECONDS) >= FULLSCREEN_AD_TTL

}
