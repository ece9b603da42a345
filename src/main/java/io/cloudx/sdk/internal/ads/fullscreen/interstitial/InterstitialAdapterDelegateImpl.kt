/*
 * Turns an interstitial adapter's callbacks into events on a main-thread scope: each callback
 * launches an emit of the matching event, so collectors see it after the callback returns. load
 * suspends until the first Load or Error event to decide success. show stores placement and custom
 * data before the adapter shows, so impression and click tracking use them. destroy cancels the
 * scope, which drops any emit still pending.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialAdapterDelegateEvent.Click
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialAdapterDelegateEvent.Error
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialAdapterDelegateEvent.Hide
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialAdapterDelegateEvent.Impression
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialAdapterDelegateEvent.Load
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialAdapterDelegateEvent.Show
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Wraps one bid's interstitial adapter: turns its callbacks into [event]s and tracks impression,
 * click and errors. setAuctionSdkParams passes the show's placement and custom data to the
 * auction's tracking fields.
 */
internal class InterstitialAdapterDelegateImpl(
    override val adUnitId: String,
    override val networkName: String,
    override val networkPlacement: String?,
    override val revenue: Double,
    private val adLifecycleTracker: AdLifecycleTracker,
    private val setAuctionSdkParams: (String?, String?) -> Unit,
    createAdapter: (CloudXInterstitialAdapterListener) -> CloudXInterstitialAdapter
) : InterstitialAdapterDelegate {

    /**
     * Set only by show, so an impression or click reported before any show is tracked with a null
     * placement.
     */
    override var placement: String? = null
        private set
    override val adFormat: CloudXAdFormat = CloudXAdFormat.INTERSTITIAL

    private val scope = ThreadUtils.createMainScope("InterstitialAdapterDelegate")

    /**
     * No replay and no buffer: an emit with no collector is dropped, and with collectors it
     * suspends until each one has taken the event, so load and the manager's show subscribe first.
     */
    private val _event = MutableSharedFlow<InterstitialAdapterDelegateEvent>()
    /**
     * Starts null and is set only after the Error emit returns; a reader waiting for a new error
     * must skip the value held when it subscribes.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)

    private var customData: String? = null

    override val event: SharedFlow<InterstitialAdapterDelegateEvent> = _event
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    /**
     * Declared after scope and _event because the adapter may invoke listener callbacks that use
     * them, and properties initialize in declaration order.
     */
    private val interstitialAdapter: CloudXInterstitialAdapter = createAdapter(createAdapterListener())

    override suspend fun load(): Boolean {
        // The waiter is queued on the same scope ahead of the emission of onLoad or onError, as
        // _event has no replay.
        val evtJob = scope.async {
            // Only Load or Error ends the wait, and only Load makes load return true; if neither
            // arrives, the wait lasts until destroy cancels the scope.
            event.first { it is Load || it is Error }
        }
        interstitialAdapter.load()
        return evtJob.await() is Load
    }

    override fun show(activity: Activity, placement: String?, customData: String?) {
        // Stored before the adapter shows, so callbacks fired during the show already see this
        // placement and custom data.
        this.placement = placement
        this.customData = customData
        setAuctionSdkParams(placement, customData)
        interstitialAdapter.show(activity)
    }

    override fun isAdReady(): Boolean = interstitialAdapter.isAdReady()

    override fun destroy() {
        // The scope is cancelled first, so events still queued from adapter callbacks are dropped.
        scope.cancel()
        interstitialAdapter.destroy()
    }

    private fun createAdapterListener() = object : CloudXInterstitialAdapterListener {
        override fun onLoad() {
            scope.launch { _event.emit(Load) }
        }

        override fun onShow() {
            scope.launch { _event.emit(Show) }
        }

        override fun onImpression() {
            // Tracking runs at once on the callback's thread rather than on scope, so cancelling
            // the scope does not drop it.
            adLifecycleTracker.trackImpression(placement, customData)
            scope.launch { _event.emit(Impression) }
        }

        override fun onHide() {
            scope.launch { _event.emit(Hide) }
        }

        override fun onClick() {
            adLifecycleTracker.trackClick(placement, customData)
            scope.launch { _event.emit(Click) }
        }

        override fun onError(error: CloudXError) {
            adLifecycleTracker.trackError(error)
            scope.launch {
                _event.emit(Error(error))
                _lastErrorEvent.value = error
            }
        }
    }
}
