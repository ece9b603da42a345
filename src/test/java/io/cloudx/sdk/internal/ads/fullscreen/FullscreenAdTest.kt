/*
 * Wires RewardedAdapterDelegateImpl to an in-test adapter whose show() fires show, two rewards and
 * hide in a row, then collects the delegate's events. The delegate must pass on only one Reward
 * for that show and end with Hide. Because the adapter calls back synchronously, show() followed
 * by a main-looper idle is enough for every event to be collected.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import android.os.Looper
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.AdTestTrackers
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

/** Full-screen ads: a rewarded show rewards once. */
@RunWith(RobolectricTestRunner::class)
class FullscreenAdTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun rewardIsGrantedOncePerShow() {
        val reward = CloudXReward("coins", 5)
        val adapter = object : CloudXRewardedAdapter {
            lateinit var listener: CloudXRewardedAdapterListener
            override fun load() = listener.onLoad()
            override fun isAdReady() = true
            // Two onUserRewarded calls in one show are what the delegate has to reduce to a single
            // Reward.
            override fun show(activity: Activity) {
                listener.onShow()
                listener.onUserRewarded(reward)
                listener.onUserRewarded(reward)
                listener.onHide()
            }
            override fun destroy() = Unit
        }
        // The last argument builds the adapter from the listener the delegate supplies, so the
        // adapter's callbacks go straight back into the delegate.
        val delegate = RewardedAdapterDelegateImpl(
            "unit", "CloudX", null, 1.0,
            AdTestTrackers(RuntimeEnvironment.getApplication())
                .lifecycleTracker(AdTestTrackers.bid(1), AdType.Rewarded),
            { _, _ -> },
        ) { listener -> adapter.also { it.listener = listener } }
        val events = mutableListOf<RewardedAdapterDelegateEvent>()
        val scope = CoroutineScope(Dispatchers.Main)
        // UNDISPATCHED starts collecting at once on this thread, so the collector is subscribed
        // before show() emits anything.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { delegate.event.collect { events += it } }

        delegate.show(activity, null, null)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(RewardedAdapterDelegateEvent.Reward(reward)), events.filterIsInstance<RewardedAdapterDelegateEvent.Reward>())
        assertTrue(events.last() === RewardedAdapterDelegateEvent.Hide)
        // Cancelling the scope ends the endless collect before the delegate is destroyed.
        scope.cancel()
        delegate.destroy()
    }
}
