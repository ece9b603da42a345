/*
 * Wraps a network rewarded adapter, turning its listener callbacks into lifecycle tracking calls
 * and a shared stream of events. The adapter is built at construction with a listener from this
 * class. Each callback runs its tracking call at once, then emits its event from a coroutine on
 * the main scope. load() suspends until the first Load or Error event. show() stores placement and
 * custom data before showing, so later impression, click and reward tracking carries them.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedAdapterDelegateEvent.Click
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedAdapterDelegateEvent.Error
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedAdapterDelegateEvent.Hide
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedAdapterDelegateEvent.Impression
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedAdapterDelegateEvent.Load
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedAdapterDelegateEvent.Reward
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedAdapterDelegateEvent.Show
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class RewardedAdapterDelegateImpl(
    override val adUnitId: String,
    override val networkName: String,
    override val networkPlacement: String?,
    override val revenue: Double,
    private val adLifecycleTracker: AdLifecycleTracker,
    private val trackPlacementAndCustomData: (String?, String?) -> Unit,
    createRewardedAdapter: (CloudXRewardedAdapterListener) -> CloudXRewardedAdapter
) : RewardedAdapterDelegate {

    /**
     * Set only by show(), so callbacks that arrive before any show() track a null placement.
     */
    override var placement: String? = null
        private set
    override val adFormat: CloudXAdFormat = CloudXAdFormat.REWARDED

    private val scope = ThreadUtils.createMainScope("RewardedAdapterDelegate")

    /**
     * With the default MutableSharedFlow settings there is no replay, so an event emitted while
     * nobody collects is lost.
     */
    internal val _event = MutableSharedFlow<RewardedAdapterDelegateEvent>()
    /**
     * Holds the most recent adapter error and stays null until the first onError.
     */
    internal val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)

    private var customData: String? = null
    /**
     * Never reset, so at most one reward is tracked and emitted per delegate instance.
     */
    private var isRewarded = false

    override val event: SharedFlow<RewardedAdapterDelegateEvent> = _event
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    /**
     * Declared after scope and the flows, so a callback fired while the adapter is being built
     * finds them already initialized.
     */
    private val rewardedAdapter: CloudXRewardedAdapter = createRewardedAdapter(createAdapterListener())

    override suspend fun load(): Boolean {
        // The waiting job is created before the adapter's load call. It skips any other event
        // types and finishes on whichever of Load or Error comes first.
        val evtJob = scope.async {
            event.first { it is Load || it is Error }
        }
        rewardedAdapter.load()
        // Returns true for Load and false for Error.
        return evtJob.await() is Load
    }

    override fun show(activity: Activity, placement: String?, customData: String?) {
        this.placement = placement
        this.customData = customData
        // Placement and custom data are saved before the adapter shows, so its impression, click
        // and reward callbacks see them.
        trackPlacementAndCustomData(placement, customData)
        rewardedAdapter.show(activity)
    }

    override fun isAdReady(): Boolean {
        return rewardedAdapter.isAdReady()
    }

    override fun destroy() {
        // Cancelling the scope drops emissions not yet made, and a load() still waiting then fails
        // with cancellation.
        scope.cancel()
        rewardedAdapter.destroy()
    }

    private fun createAdapterListener() = object : CloudXRewardedAdapterListener {
        override fun onLoad() {
            scope.launch {
                _event.emit(Load)
            }
        }

        override fun onShow() {
            scope.launch {
                _event.emit(Show)
            }
        }

        override fun onImpression() {
            adLifecycleTracker.trackImpression(placement, customData)

            scope.launch {
                _event.emit(Impression)
            }
        }

        override fun onUserRewarded(reward: CloudXReward) {
            // This delegate is shown once, so a repeated reward from the adapter is dropped.
            if (isRewarded) return
            isRewarded = true
            adLifecycleTracker.trackReward(reward, placement, customData)

            scope.launch {
                _event.emit(Reward(reward))
            }
        }

        override fun onHide() {
            scope.launch {
                _event.emit(Hide)
            }
        }

        override fun onClick() {
            adLifecycleTracker.trackClick(placement, customData)

            scope.launch {
                _event.emit(Click)
            }
        }

        override fun onError(error: CloudXError) {
            adLifecycleTracker.trackError(error)

            scope.launch {
                _event.emit(Error(error))
                // Set only after the Error event has been emitted to the flow.
                _lastErrorEvent.value = error
            }
        }
    }
}
