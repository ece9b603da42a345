/*
 * Wraps a Mintegral bid banner in the CloudX ad view adapter contract. load checks SDK state, the
 * server extras and the bid markup, builds an MBBannerView sized from the requested CloudX size,
 * attaches it to the host container and loads it from the bid. An inner listener maps Mintegral
 * banner callbacks onto the CloudX listener. The adView and listener fields are shared by load,
 * the callbacks and destroy. destroy releases the view, removes it from the container and nulls
 * both fields, so later callbacks reach no CloudX listener.
 */
package io.cloudx.adapter.mintegral

import android.content.Context
import android.os.Bundle
import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBridgeIds
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterContainer
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ScopedLogger
import io.cloudx.sdk.toCloudXError

/**
 * Mintegral Banner adapter implementation.
 * Implements CloudXAdViewAdapter interface to work with CloudX's adapter system.
 */
class MintegralBannerAdapter(
    private val context: Context,
    adUnitId: String,
    private val adViewContainer: CloudXAdViewAdapterContainer,
    private val serverExtras: Bundle,
    private val adm: String,
    private val adViewSize: CloudXAdViewSize,
    private var listener: CloudXAdViewAdapterListener?
) : CloudXAdViewAdapter {

    /**
     * Scoped to the CloudX ad unit ID, so each message from this adapter carries that unit.
     */
    private val logger: ScopedLogger = CXLogger.forAdUnit("MintegralBannerAdapter", adUnitId)
    /**
     * Assigned in load before the view is added and loaded, and read by the load-success callback
     * for the creative ID and by destroy. It is null before load, after a failed check and after
     * destroy.
     */
    private var adView: MBBannerView? = null

    /**
     * Checks run in this order: SDK initialization, placement ID, Mintegral unit ID, then bid
     * markup. The first failure sends one error to the listener and returns before any view is
     * created, so the container is never touched on invalid input.
     */
    override fun load() {
        if (!isMintegralSdkInitialized()) {
            logger.e("Mintegral SDK not initialized")
            listener?.onError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    message = "Mintegral SDK not initialized"
                )
            )
            return
        }

        // Both Mintegral IDs come from the server extras bundle; the adUnitId constructor argument
        // is used only for logging.
        val placementId = serverExtras.getMintegralPlacementId()
        val unitId = serverExtras.getMintegralAdUnitId()

        if (placementId.isNullOrEmpty()) {
            logger.e("Mintegral placement ID is null or empty")
            listener?.onError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    message = "Mintegral placement ID is null or empty"
                )
            )
            return
        }

        if (unitId.isNullOrEmpty()) {
            logger.e("Mintegral ad unit ID is null or empty")
            listener?.onError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    message = "Mintegral ad unit ID is null or empty"
                )
            )
            return
        }

        // adm is the bid response payload later handed to loadFromBid; only emptiness is checked,
        // not its content.
        if (adm.isEmpty()) {
            logger.e("Mintegral bid token (adm) is empty")
            listener?.onError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    message = "Mintegral bid token (adm) is empty"
                )
            )
            return
        }

        logger.d("Loading banner ad for Mintegral placement: $placementId, adUnit: $unitId")

        // Create banner size based on CloudX adViewSize
        val bannerSize = when (adViewSize) {
            // The Mintegral size type differs per case, but width and height always come straight
            // from adViewSize. For example, an MREC request passes its own w and h with type 2.
            CloudXAdViewSize.Standard -> {
                // Standard banner
                BannerSize(4, adViewSize.w, adViewSize.h)
            }
            CloudXAdViewSize.MREC -> {
                // MREC banner
                BannerSize(2, adViewSize.w, adViewSize.h)
            }
            else -> {
                // Any other size uses type 5 with the requested dimensions
                BannerSize(5, adViewSize.w, adViewSize.h)
            }
        }

        // Create banner view
        val newAdView = MBBannerView(context).apply {
            // init runs with the size and both validated IDs before the refresh, close-button and
            // listener settings are applied.
            init(bannerSize, placementId, unitId)
            // Disable auto-refresh
            setRefreshTime(0)
            // With the close button hidden, onCloseBanner still maps to onHide if Mintegral fires
            // it.
            setAllowShowCloseBtn(false)
            // A new listener is made on each load and captures the validated placement ID for its
            // log messages.
            setBannerAdListener(MintegralBannerAdListener(placementId))
        }

        // Stored before the view is added to the container, so destroy can release and remove it
        // even if loading never completes.
        adView = newAdView

        // Add view to container
        adViewContainer.onAdd(newAdView)

        // Start loading from bid response
        logger.d("Starting to load banner ad from bid for Mintegral placement: $placementId")
        // Loading is asynchronous; the outcome arrives through onLoadSuccessed or onLoadFailed.
        newAdView.loadFromBid(adm)
    }

    /**
     * With no view (before load or on a second call), destroy only logs and clears the fields. The
     * placement ID is re-read just for the log line and may be null.
     */
    override fun destroy() {
        val placementId = serverExtras.getMintegralPlacementId()
        logger.d("Destroying banner ad for Mintegral placement: $placementId")

        // The view is released before it is removed from the container.
        adView?.let { view ->
            view.release()
            adViewContainer.onRemove(view)
        }

        adView = null
        listener = null
    }

    /**
     * As an inner class, the listener reads the outer adView and listener at callback time, so a
     * destroy in between silences it.
     */
    private inner class MintegralBannerAdListener(
        private val placementId: String
    ) : BannerAdListener {

        /**
         * The creative ID is read only for the log line.
         */
        override fun onLoadSuccessed(ids: MBridgeIds?) {
            val creativeId = adView?.creativeIdWithUnitId
            logger.d("Banner ad loaded for Mintegral placement: $placementId, creativeId: $creativeId")
            listener?.onLoad()
        }

        override fun onLoadFailed(ids: MBridgeIds?, errorMsg: String?) {
            logger.e("Banner ad failed to load for Mintegral placement $placementId: $errorMsg")
            // errorMsg may be null; toMintegralError builds the CloudX error from it.
            listener?.onError(errorMsg.toMintegralError())
        }

        override fun onLogImpression(ids: MBridgeIds?) {
            logger.d("Banner ad impression for Mintegral placement: $placementId")
            // One Mintegral impression produces both onShow and onImpression, in that order.
            listener?.onShow()
            listener?.onImpression()
        }

        override fun onClick(ids: MBridgeIds?) {
            logger.d("Banner ad clicked for Mintegral placement: $placementId")
            listener?.onClick()
        }

        /**
         * Leave-app and fullscreen events are only logged, not forwarded.
         */
        override fun onLeaveApp(ids: MBridgeIds?) {
            logger.d("Banner ad left application for Mintegral placement: $placementId")
        }

        override fun showFullScreen(ids: MBridgeIds?) {
            logger.d("Banner ad expanded to fullscreen for Mintegral placement: $placementId")
        }

        override fun closeFullScreen(ids: MBridgeIds?) {
            logger.d("Banner ad closed fullscreen for Mintegral placement: $placementId")
        }

        override fun onCloseBanner(ids: MBridgeIds?) {
            logger.d("Banner ad close button clicked for Mintegral placement: $placementId")
            listener?.onHide()
        }
    }
}
