package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import android.os.Looper
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXFullscreenAdListener
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.AdSource
import io.cloudx.sdk.internal.ads.AdTestTrackers
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedAdapterDelegate
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedAdapterDelegateEvent
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedAdapterDelegateImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Full-screen ads: a show needs a loaded ad, and a rewarded show rewards once. */
@RunWith(RobolectricTestRunner::class)
class FullscreenAdTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun showBeforeLoadReportsDisplayFailed() {
        val failures = mutableListOf<Pair<CloudXAd, CloudXError>>()
        val manager = FullscreenAdManager<RewardedAdapterDelegate, RewardedAdapterDelegateEvent>(
            loggerName = "test",
            adUnitId = "unit",
            adFormat = CloudXAdFormat.REWARDED,
            adLoader = AdSource { error("show must not load") },
            processSpecificEvent = { null },
        )
        manager.listener = object : CloudXFullscreenAdListener {
            override fun onAdLoaded(cloudXAd: CloudXAd) = Unit
            override fun onAdLoadFailed(cloudXAdUnitId: String, cloudXError: CloudXError) = Unit
            override fun onAdDisplayed(cloudXAd: CloudXAd) = Unit
            override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) {
                failures += cloudXAd to cloudXError
            }
            override fun onAdHidden(cloudXAd: CloudXAd) = Unit
            override fun onAdClicked(cloudXAd: CloudXAd) = Unit
        }

        manager.show(activity, "lobby", null)

        val (ad, error) = failures.single()
        assertEquals(CloudXErrorCode.ADAPTER_AD_NOT_READY, error.code)
        assertEquals("unit", ad.adUnitId)
        assertEquals("lobby", ad.placement)
        manager.destroy()
    }

    @Test
    fun rewardIsGrantedOncePerShow() {
        val reward = CloudXReward("coins", 5)
        val adapter = object : CloudXRewardedAdapter {
            lateinit var listener: CloudXRewardedAdapterListener
            override fun load() = listener.onLoad()
            override fun isAdReady() = true
            override fun show(activity: Activity) {
                listener.onShow()
                listener.onUserRewarded(reward)
                listener.onUserRewarded(reward)
                listener.onHide()
            }
            override fun destroy() = Unit
        }
        val delegate = RewardedAdapterDelegateImpl(
            "unit", "CloudX", null, 1.0,
            AdTestTrackers(RuntimeEnvironment.getApplication())
                .lifecycleTracker(AdTestTrackers.bid(1), AdType.Rewarded),
            { _, _ -> },
        ) { listener -> adapter.also { it.listener = listener } }
        val events = mutableListOf<RewardedAdapterDelegateEvent>()
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch(start = CoroutineStart.UNDISPATCHED) { delegate.event.collect { events += it } }

        delegate.show(activity, null, null)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(RewardedAdapterDelegateEvent.Reward(reward)), events.filterIsInstance<RewardedAdapterDelegateEvent.Reward>())
        assertTrue(events.last() === RewardedAdapterDelegateEvent.Hide)
        scope.cancel()
        delegate.destroy()
    }
}
