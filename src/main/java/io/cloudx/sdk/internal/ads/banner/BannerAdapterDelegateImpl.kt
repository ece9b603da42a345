/*
 * Wraps one bid's banner adapter behind the delegate interface. The adapter is built during
 * construction with a listener whose callbacks post events on a main-thread scope. Impressions,
 * clicks and errors are recorded with the tracker first. load subscribes a waiter for the first
 * Load or Error event, then starts the adapter's load, and reports true only for Load. destroy
 * cancels the scope before destroying the adapter, so later callbacks post nothing.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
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
 * Wraps one bid's banner adapter: turns its callbacks into [event]s and tracks impression, click
 * and errors. The placement and custom data of the ad view at auction time come as [placement] and
 * [customData].
 */
internal class BannerAdapterDelegateImpl(
    cloudxFormat: CloudXAdFormat,
    override val adUnitId: String,
    networkName: String,
    networkPlacement: String?,
    override val revenue: Double,
    placement: String?,
    private val customData: String?,
    private val tracker: AdLifecycleTracker,
    createAdapter: (CloudXAdViewAdapterListener) -> CloudXAdViewAdapter,
) : BannerAdapterDelegate {

    override val adFormat: CloudXAdFormat = cloudxFormat
    override val networkName: String = networkName
    override val networkPlacement: String? = networkPlacement
    override val placement: String? = placement

    private val scope = ThreadUtils.createMainScope("BannerAdapterDelegate")

    private val _event = MutableSharedFlow<BannerAdapterDelegateEvent>()
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)

    override val event: SharedFlow<BannerAdapterDelegateEvent> = _event
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    /**
     * Built only after the scope and flows above exist, since the listener uses them and the
     * adapter may call it during creation.
     */
    private val adapter: CloudXAdViewAdapter = createAdapter(createAdapterListener())

    override suspend fun load(): Boolean {
        // The waiter is queued on the same scope ahead of the emission of onLoad or onError, as
        // _event has no replay.
        val evtJob = scope.async {
            // Show, Impression and other events are skipped; there is no timeout here, so a caller
            // such as loadInRankOrder must bound the wait.
            event.first { it is BannerAdapterDelegateEvent.Load || it is BannerAdapterDelegateEvent.Error }
        }
        adapter.load()
        return evtJob.await() is BannerAdapterDelegateEvent.Load
    }

    override fun destroy() {
        scope.cancel()
        adapter.destroy()
    }

    private fun createAdapterListener() = object : CloudXAdViewAdapterListener {
        override fun onLoad() {
            scope.launch { _event.emit(BannerAdapterDelegateEvent.Load) }
        }

        override fun onShow() {
            scope.launch { _event.emit(BannerAdapterDelegateEvent.Show) }
        }

        override fun onImpression() {
            // Tracked directly rather than in the coroutine, so tracking does not depend on anyone
            // collecting the event.
            tracker.trackImpression(placement, customData)
            scope.launch { _event.emit(BannerAdapterDelegateEvent.Impression) }
        }

        override fun onClick() {
            tracker.trackClick(placement, customData)
            scope.launch { _event.emit(BannerAdapterDelegateEvent.Click) }
        }

        override fun onHide() {
            scope.launch { _event.emit(BannerAdapterDelegateEvent.Hide) }
        }

        override fun onError(error: CloudXError) {
            tracker.trackError(error)
            scope.launch {
                _event.emit(BannerAdapterDelegateEvent.Error(error))
                // Unlike the event, this value stays until another error replaces it, so the error
                // can be read after the event has passed.
                _lastErrorEvent.value = error
            }
        }
    }
}
