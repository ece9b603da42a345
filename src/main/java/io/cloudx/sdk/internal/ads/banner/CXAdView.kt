/*
 * Waits on its own main scope for the SDK to be initialized, checks the ad unit against the banner
 * kind it was built with, and builds a BannerManager wired to this view's child container, its
 * listeners, its viewability flow and the live placement and custom data. Later calls go by state:
 * a stored validation error is reported again, a live manager takes the call, and before the
 * manager exists only the auto-refresh choice is kept for it. destroy stops the init job and scope
 * before it releases the manager, the tracker and the child views.
 */
package io.cloudx.sdk.internal.ads.banner

import android.content.Context
import android.view.View
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdView
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapterContainer
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.ScopedLogger
import io.cloudx.sdk.internal.common.ViewabilityTracker
import io.cloudx.sdk.internal.common.createViewabilityTracker
import io.cloudx.sdk.internal.config.validateBannerAdUnit
import io.cloudx.sdk.internal.config.validateMrecAdUnit
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.guardDestroyed
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The banner or MREC view [io.cloudx.sdk.CloudX] creates. It measures to the ad size of [adType]
 * in dp, holds the network's ad view, and gets its [BannerManager] once the SDK is initialized and
 * the ad unit is found in the config as that kind of banner; it then loads at once. Calls before
 * that report NOT_INITIALIZED (while the SDK is uninitialized) or are applied when the manager is
 * created (auto-refresh, placement, custom data).
 */
internal class CXAdView(
    context: Context,
    private val adUnitId: String,
    private val adType: AdType.Banner,
) : CloudXAdView(context) {

    private val logger: ScopedLogger = CXLogger.forAdUnit("CXAdView", adUnitId)
    private val scope = ThreadUtils.createMainScope("CXAdView")

    /** True while this view and its ancestors are visible; viewability adds the on-screen check. */
    private val isViewShown = MutableStateFlow(false)
    /**
     * Its isViewable is passed to the manager as bannerVisibility, so refresh time counts only
     * while that flow is true.
     */
    private val viewabilityTracker: ViewabilityTracker = createViewabilityTracker(scope, isViewShown)

    private var bannerManager: BannerManager? = null
    private var adUnitError: CloudXError? = null
    /**
     * Starts true like the manager's own flag, so creating the manager only needs to replay the
     * off state.
     */
    private var isAutoRefreshEnabled = true
    /**
     * Placement and custom data are read through provider lambdas, so the manager gets the latest
     * value each time it asks and the setters never touch it.
     */
    private var currentPlacement: String? = null
    private var currentCustomData: String? = null
    private var isDestroyed = false

    private val initJob: Job

    /**
     * Setting a listener before the manager exists only stores it; the init block copies the
     * stored value onto the manager it creates.
     */
    override var listener: CloudXAdViewListener? = null
        set(value) {
            field = value
            bannerManager?.listener = value
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            bannerManager?.revenueListener = value
        }

    private val adViewContainer = object : CloudXAdViewAdapterContainer {
        override fun onAdd(bannerView: View) {
            // addView throws for a view that already has a parent, so a view attached here or
            // elsewhere is left where it is.
            if (bannerView.parent == null) addView(bannerView)
        }

        override fun onRemove(bannerView: View) {
            removeView(bannerView)
        }
    }

    init {
        initJob = scope.launch {
            // first suspends until Initialized is seen, so the cast cannot fail; if the SDK never
            // initializes, the job waits until destroy cancels it.
            val state = CXSdk.getInstance().initState
                .first { it is InitializationState.Initialized } as InitializationState.Initialized
            val sdkContext = state.sdkContext
            val validation = when (adType) {
                AdType.Banner.Standard -> validateBannerAdUnit(sdkContext.config, adUnitId)
                AdType.Banner.MREC -> validateMrecAdUnit(sdkContext.config, adUnitId)
            }
            val adUnit = when (validation) {
                is CXResult.Success -> validation.value
                is CXResult.Failure -> {
                    // Kept so each later load() reports this same error.
                    adUnitError = validation.error
                    logger.e(validation.error.formattedMessage)
                    // Only the listener set at this moment hears this; each later load() reports
                    // the stored error again.
                    listener?.onAdLoadFailed(adUnitId, validation.error)
                    return@launch
                }
            }
            bannerManager = sdkContext.bannerManagerFactory.createBannerManager(
                context = context,
                adUnit = adUnit,
                adType = adType,
                adViewAdapterContainer = adViewContainer,
                bannerVisibility = viewabilityTracker.isViewable,
                placementProvider = { currentPlacement },
                customDataProvider = { currentCustomData },
            ).also {
                it.listener = listener
                it.revenueListener = revenueListener
                // Called before load, so the manager still loads the first banner, but its refresh
                // loop sees the flag off and ends without refreshing.
                if (!isAutoRefreshEnabled) it.stopAutoRefresh()
                // The first load happens here, so load() can return without doing anything while
                // the manager is still being created.
                it.load()
            }
        }
    }

    /**
     * The parent's specs are ignored: the ad size in dp is scaled by density and truncated, so 250
     * dp at density 1.33 becomes exactly 332 px.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        super.onMeasure(
            MeasureSpec.makeMeasureSpec((adType.size.w * density).toInt(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec((adType.size.h * density).toInt(), MeasureSpec.EXACTLY),
        )
    }

    /**
     * changedView can be an ancestor, so hiding a parent also updates isShown here.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Called from FrameLayout's constructor too, before this class's fields are set.
        @Suppress("SENSELESS_COMPARISON")
        if (isViewShown != null) isViewShown.value = isShown
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Attaching can change isShown without any visibility change, so it is read again here.
        isViewShown.value = isShown
    }

    override fun load() {
        logger.i("load()")
        if (guardDestroyed(isDestroyed, logger, "load")) return
        adUnitError?.let { error ->
            scope.launch { listener?.onAdLoadFailed(adUnitId, error) }
            return
        }
        val manager = bannerManager
        if (manager != null) {
            manager.load()
            return
        }
        // Only Uninitialized produces an error; in any other state the call ends without a
        // callback.
        if (CXSdk.getInstance().initState.value is InitializationState.Uninitialized) {
            val error = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
            logger.e(error.formattedMessage)
            scope.launch { listener?.onAdLoadFailed(adUnitId, error) }
        }
        // Otherwise the manager is about to be created, and it loads on creation.
    }

    /**
     * The flag is stored even with no manager yet; the manager restarts its refresh loop only if a
     * load was already requested and no cycle is running.
     */
    override fun startAutoRefresh() {
        if (guardDestroyed(isDestroyed, logger, "startAutoRefresh")) return
        isAutoRefreshEnabled = true
        bannerManager?.startAutoRefresh()
    }

    override fun stopAutoRefresh() {
        if (guardDestroyed(isDestroyed, logger, "stopAutoRefresh")) return
        isAutoRefreshEnabled = false
        bannerManager?.stopAutoRefresh()
    }

    override fun setCustomData(customData: String?) {
        currentCustomData = customData
    }

    override fun setPlacement(placement: String?) {
        currentPlacement = placement
    }

    /**
     * Order matters: isDestroyed is set first so later calls return, cancelling stops a pending
     * manager creation and queued callbacks, the listener setters also clear the manager's
     * listeners, and the manager releases its banner before the child views are removed.
     */
    override fun destroy() {
        logger.i("destroy()")
        if (guardDestroyed(isDestroyed, logger, "destroy")) return
        isDestroyed = true
        initJob.cancel()
        scope.cancel()
        listener = null
        revenueListener = null
        bannerManager?.destroy()
        bannerManager = null
        viewabilityTracker.destroy()
        removeAllViews()
    }
}
