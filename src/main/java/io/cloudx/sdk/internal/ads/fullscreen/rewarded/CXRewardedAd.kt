/*
 * Wraps one rewarded ad unit behind the public CloudXRewardedAd interface and forwards work to a
 * RewardedManager once one exists. A coroutine on the main scope waits for SDK initialization,
 * validates the unit, then either builds the manager or records a validation error, and then
 * starts a first load. load and show check, in order, the destroyed flag, any validation error,
 * the manager and then the initialization state. Failures reach the listener through launched
 * coroutines. After destroy, load, show and destroy return early.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.ScopedLogger
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.config.validateRewardedAdUnit
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.guardDestroyed
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class CXRewardedAd(private val adUnitId: String) : CloudXRewardedAd {

    private val logger: ScopedLogger = CXLogger.forAdUnit("CXRewardedAd", adUnitId)

    private val scope = ThreadUtils.createMainScope(tag = "CXRewardedAd")
    private val initJob: Job
    /**
     * Set only by initJob when validation fails; once non-null, load and show report it instead of
     * using the manager.
     */
    private var adUnitError: CloudXError? = null
    /**
     * Volatile so a write made by destroy is seen by any thread that later reads it in load or
     * show.
     */
    @Volatile
    private var isDestroyed: Boolean = false

    /**
     * The value is stored here and pushed to the manager if it already exists; otherwise initJob
     * copies the stored value when it creates the manager, so a listener set early is not lost.
     */
    override var listener: CloudXRewardedListener? = null
        set(value) {
            field = value
            rewardedManager?.listener = value
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            rewardedManager?.revenueListener = value
        }

    private var rewardedManager: RewardedManager? = null

    init {
        // Suspends until initState emits Initialized, so nothing below runs before SDK setup, and
        // cancelling the scope in destroy stops it while it waits.
        initJob = scope.launch {
            // Wait until the SDK has finished initializing
            val state = CXSdk.getInstance().initState
                .first { it is InitializationState.Initialized } as InitializationState.Initialized

            when (val result = validateRewardedAdUnit(state.sdkContext.config, adUnitId)) {
                is CXResult.Success -> {
                    rewardedManager = state.sdkContext.rewardedManagerFactory
                        .createRewardedManager(result.value)
                        .also {
                            it.listener = listener
                            it.revenueListener = revenueListener
                        }
                }

                is CXResult.Failure -> {
                    adUnitError = result.error
                    logger.e(result.error.formattedMessage)
                }
            }

            // Loads automatically after setup whether validation passed or failed; on failure this
            // load reports the stored error to the listener.
            load()
        }
    }

    override fun load() {
        logger.i("load()")

        if (guardDestroyed(isDestroyed, logger, "load")) return

        val validationError = adUnitError
        if (validationError != null) {
            // The callback is launched rather than called directly, so the listener hears of the
            // failure on the main scope after load has returned.
            scope.launch {
                listener?.onAdLoadFailed(
                    cloudXAdUnitId = adUnitId,
                    cloudXError = validationError
                )
            }
            return
        }

        // Read into a local so the null check and the call use the same reference.
        val manager = rewardedManager
        if (manager != null) {
            manager.load()
            return
        }

        // Manager is unavailable — check initialization state to emit a useful error
        if (CXSdk.getInstance().initState.value is InitializationState.Uninitialized) {
            // Only the Uninitialized state produces NOT_INITIALIZED here; with any other state and
            // no manager, load does nothing.
            val error = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
            logger.e(error.formattedMessage)
            scope.launch {
                listener?.onAdLoadFailed(
                    cloudXAdUnitId = adUnitId,
                    cloudXError = error
                )
            }
        }
        // Note: If Initialized, this is a transient state during initJob before manager creation completes — silently ignore
    }

    override fun show(activity: Activity, placement: String?, customData: String?) {
        logger.i("show(activity)")
        val adFormat = CloudXAdFormat.REWARDED

        if (guardDestroyed(isDestroyed, logger, "show")) return

        val validationError = adUnitError
        if (validationError != null) {
            // No loaded ad exists, so an UnloadedErrorCloudXAd built from the format, unit id and
            // placement is passed with the error.
            scope.launch {
                listener?.onAdDisplayFailed(
                    cloudXAd = UnloadedErrorCloudXAd(adFormat, adUnitId, placement),
                    cloudXError = validationError
                )
            }
            return
        }

        val manager = rewardedManager
        if (manager != null) {
            manager.show(activity, placement, customData)
            return
        }

        // Manager is unavailable — check initialization state to emit a useful error
        if (CXSdk.getInstance().initState.value !is InitializationState.Initialized) {
            // Unlike load, any state other than Initialized reports NOT_INITIALIZED here.
            val error = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
            logger.e(error.formattedMessage)
            scope.launch {
                listener?.onAdDisplayFailed(
                    cloudXAd = UnloadedErrorCloudXAd(adFormat, adUnitId, placement),
                    cloudXError = error
                )
            }
        }
        // Note: If Initialized, this is a transient state during initJob before manager creation completes — silently ignore
    }

    /**
     * False until initJob has created a manager, and false again after destroy clears it.
     */
    override fun isAdReady(): Boolean = rewardedManager?.isAdReady() ?: false

    override fun destroy() {
        logger.i("destroy()")

        if (guardDestroyed(isDestroyed, logger, "destroy")) return
        // Set before any teardown so a second destroy call, and later load or show calls, return
        // early through guardDestroyed.
        isDestroyed = true

        // Cancel initialization job
        initJob.cancel()

        // Cancel scope
        scope.cancel()

        // Clear listeners
        listener = null
        // These assignments go through the setters, so the manager's listeners are cleared too
        // before the manager is destroyed.
        revenueListener = null

        // Destroy manager
        rewardedManager?.destroy()

        // Clear manager reference
        rewardedManager = null
    }
}
