/*
 * Exposes the CloudX SDK to native callers through static methods. Most calls log, then post their
 * work as a coroutine on the main dispatcher and return at once with no result; getVersion,
 * isInitialized and the two readiness checks instead run on the caller's thread. Banner and MREC
 * calls go to two view managers by ad unit id. Interstitial and rewarded ads live in two
 * synchronized maps from ad unit id to ad instance: an entry is created on first load and dropped
 * on destroy.
 */
package io.cloudx.sdk.internal.jni_bridge

import android.app.Activity
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.jni_bridge.internal.ActivityProvider
import io.cloudx.sdk.internal.jni_bridge.internal.JniAdViewManager
import java.util.Collections
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal object JniBridge {
    /**
     * Every launched block runs on the main looper, so blocks posted from one thread run in the
     * order they were posted.
     */
    private val scope by lazy { CoroutineScope(Dispatchers.Main) }
    private val logger = CXLogger.forComponent("JniBridge")

    /**
     * One ad per ad unit id. The readiness checks read these maps from the caller's thread, while
     * the coroutines write them on the main thread.
     */
    private val interstitials: MutableMap<String, CloudXInterstitialAd> =
        Collections.synchronizedMap(mutableMapOf<String, CloudXInterstitialAd>())
    private val rewardedAds: MutableMap<String, CloudXRewardedAd> =
        Collections.synchronizedMap(mutableMapOf<String, CloudXRewardedAd>())

    /**
     * Read anew on each access rather than stored, so ads are created and shown with whatever
     * activity the provider holds at that moment.
     */
    private val activity: Activity
        get() = ActivityProvider.activity

    // Managers
    private val bannerManager by lazy { JniAdViewManager(::activity, isMrec = false) }
    /**
     * Both managers get the property reference rather than an Activity value, so they can read the
     * current activity later. The boolean flag is the only argument that differs between the
     * banner and MREC managers.
     */
    private val mrecManager by lazy { JniAdViewManager(::activity, isMrec = true) }

    @JvmStatic
    fun getVersion(): String {
        return CloudX.getVersion()
    }

    @JvmStatic
    fun isInitialized(): Boolean {
        return CloudX.isInitialized()
    }

    @JvmStatic
    fun initialize(
        appKey: String,
        pluginVersion: String?,
        listener: CloudXInitializationListener
    ) {
        // The SDK gets the current activity along with the config. The result comes back through
        // the listener, since this method returns before the coroutine runs.
        scope.launch {
            logger.i("initialize(appKey=$appKey, pluginVersion=$pluginVersion)")
            // The plugin version is set on the builder only when it is non-null; otherwise nothing
            // is set on the builder for it.
            val config = CloudXInitializationConfiguration.builder(appKey)
                .apply { pluginVersion?.let { setPluginVersion(it) } }
                .build()
            CloudX.initialize(activity, config, listener)
        }
    }

    @JvmStatic
    fun setMinLogLevel(logLevelName: String) {
        scope.launch {
            logger.i("setMinLogLevel(logLevelName=$logLevelName)")
            // Matching ignores case, so a name that differs from an enum entry only in letter case
            // selects that entry. With no match, the error is logged and the level stays as it
            // was.
            val level = CloudXLogLevel.entries.firstOrNull { it.name.equals(logLevelName, true) }
            if (level == null) {
                logger.e("setMinLogLevel: Invalid log level name: $logLevelName")
                return@launch
            }
            CloudX.setMinLogLevel(level)
        }
    }

    @JvmStatic
    fun setHasUserConsentState(state: Int) {
        scope.launch {
            // The native side passes an integer state. For example, 1 gives true, 0 gives false,
            // -1 gives null, and 7 logs an error and also gives null.
            val value = toPrivacyFlag("setHasUserConsentState", state)
            logger.i("setHasUserConsent(hasUserConsent=$value)")
            CloudX.setHasUserConsent(value)
        }
    }

    @JvmStatic
    fun setDoNotSellState(state: Int) {
        scope.launch {
            val value = toPrivacyFlag("setDoNotSellState", state)
            logger.i("setDoNotSell(doNotSell=$value)")
            CloudX.setDoNotSell(value)
        }
    }

    @JvmStatic
    fun setHashedUserId(hashedUserId: String) {
        scope.launch {
            logger.i("setHashedUserId(hashedUserId=$hashedUserId)")
            CloudX.setHashedUserId(hashedUserId)
        }
    }

    @JvmStatic
    fun setUserKeyValue(key: String, value: String) {
        scope.launch {
            logger.i("setUserKeyValue(key=$key, value=$value)")
            CloudX.setUserKeyValue(key, value)
        }
    }

    @JvmStatic
    fun setAppKeyValue(key: String, value: String) {
        scope.launch {
            logger.i("setAppKeyValue(key=$key, value=$value)")
            CloudX.setAppKeyValue(key, value)
        }
    }

    @JvmStatic
    fun clearAllKeyValues() {
        scope.launch {
            logger.i("clearAllKeyValues()")
            CloudX.clearAllKeyValues()
        }
    }

    @JvmStatic
    fun createBanner(
        adUnitId: String,
        position: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        scope.launch {
            logger.i("createBanner(adUnitId=$adUnitId, position=$position)")
            // The position string is passed to the manager as is; this bridge does no parsing or
            // checking of it.
            bannerManager.createAdView(adUnitId, position, listener, revenueListener)
        }
    }

    @JvmStatic
    fun showBanner(adUnitId: String) {
        scope.launch {
            logger.i("showBanner(adUnitId=$adUnitId)")
            bannerManager.show(adUnitId)
        }
    }

    @JvmStatic
    fun hideBanner(adUnitId: String) {
        scope.launch {
            logger.i("hideBanner(adUnitId=$adUnitId)")
            bannerManager.hide(adUnitId)
        }
    }

    @JvmStatic
    fun loadBanner(adUnitId: String) {
        scope.launch {
            logger.i("loadBanner(adUnitId=$adUnitId)")
            bannerManager.load(adUnitId)
        }
    }

    @JvmStatic
    fun startBannerAutoRefresh(adUnitId: String) {
        scope.launch {
            logger.i("startBannerAutoRefresh(adUnitId=$adUnitId)")
            bannerManager.startAutoRefresh(adUnitId)
        }
    }

    @JvmStatic
    fun stopBannerAutoRefresh(adUnitId: String) {
        scope.launch {
            logger.i("stopBannerAutoRefresh(adUnitId=$adUnitId)")
            bannerManager.stopAutoRefresh(adUnitId)
        }
    }

    @JvmStatic
    fun setBannerPlacement(adUnitId: String, placement: String?) {
        scope.launch {
            logger.i("setBannerPlacement(adUnitId=$adUnitId, placement=$placement)")
            bannerManager.setPlacement(adUnitId, placement)
        }
    }

    @JvmStatic
    fun setBannerCustomData(adUnitId: String, customData: String?) {
        scope.launch {
            logger.i("setBannerCustomData(adUnitId=$adUnitId, customData=$customData)")
            bannerManager.setCustomData(adUnitId, customData)
        }
    }

    @JvmStatic
    fun destroyBanner(adUnitId: String) {
        scope.launch {
            logger.i("destroyBanner(adUnitId=$adUnitId)")
            bannerManager.destroy(adUnitId)
        }
    }

    @JvmStatic
    fun createMrec(
        adUnitId: String,
        position: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        scope.launch {
            logger.i("createMrec(adUnitId=$adUnitId, position=$position)")
            // The MREC calls follow the same flow as the banner calls, but go to the MREC manager
            // instance, not the banner one.
            mrecManager.createAdView(adUnitId, position, listener, revenueListener)
        }
    }

    @JvmStatic
    fun showMrec(adUnitId: String) {
        scope.launch {
            logger.i("showMrec(adUnitId=$adUnitId)")
            mrecManager.show(adUnitId)
        }
    }

    @JvmStatic
    fun hideMrec(adUnitId: String) {
        scope.launch {
            logger.i("hideMrec(adUnitId=$adUnitId)")
            mrecManager.hide(adUnitId)
        }
    }

    @JvmStatic
    fun loadMrec(adUnitId: String) {
        scope.launch {
            logger.i("loadMrec(adUnitId=$adUnitId)")
            mrecManager.load(adUnitId)
        }
    }

    @JvmStatic
    fun startMrecAutoRefresh(adUnitId: String) {
        scope.launch {
            logger.i("startMrecAutoRefresh(adUnitId=$adUnitId)")
            mrecManager.startAutoRefresh(adUnitId)
        }
    }

    @JvmStatic
    fun stopMrecAutoRefresh(adUnitId: String) {
        scope.launch {
            logger.i("stopMrecAutoRefresh(adUnitId=$adUnitId)")
            mrecManager.stopAutoRefresh(adUnitId)
        }
    }

    @JvmStatic
    fun setMrecPlacement(adUnitId: String, placement: String?) {
        scope.launch {
            logger.i("setMrecPlacement(adUnitId=$adUnitId, placement=$placement)")
            mrecManager.setPlacement(adUnitId, placement)
        }
    }

    @JvmStatic
    fun setMrecCustomData(adUnitId: String, customData: String?) {
        scope.launch {
            logger.i("setMrecCustomData(adUnitId=$adUnitId, customData=$customData)")
            mrecManager.setCustomData(adUnitId, customData)
        }
    }

    @JvmStatic
    fun destroyMrec(adUnitId: String) {
        scope.launch {
            logger.i("destroyMrec(adUnitId=$adUnitId)")
            mrecManager.destroy(adUnitId)
        }
    }

    @JvmStatic
    fun loadInterstitial(
        adUnitId: String,
        listener: CloudXInterstitialListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        scope.launch {
            logger.i("loadInterstitial(adUnitId=$adUnitId)")
            // One ad instance per ad unit id is reused across loads. A new one is created only
            // when none is stored, for example on the first load or after destroy.
            val ad = interstitials[adUnitId] ?: createAndStoreInterstitial(adUnitId)
            // Listeners are replaced on every load, so only those from the latest loadInterstitial
            // call for this id receive callbacks from then on.
            ad.listener = listener
            ad.revenueListener = revenueListener
            ad.load()
        }
    }

    @JvmStatic
    fun showInterstitial(adUnitId: String, placement: String?, customData: String?) {
        scope.launch {
            logger.i("showInterstitial(adUnitId=$adUnitId, placement=$placement, customData=$customData)")
            // An id that was never loaded, or has been destroyed, yields null here, so the call
            // does nothing beyond the log.
            interstitials[adUnitId]?.show(activity, placement, customData)
        }
    }

    @JvmStatic
    fun destroyInterstitial(adUnitId: String) {
        scope.launch {
            logger.i("destroyInterstitial(adUnitId=$adUnitId)")
            // The ad is destroyed before its entry is removed; a later load for this id will
            // create a fresh instance.
            interstitials[adUnitId]?.destroy()
            interstitials.remove(adUnitId)
        }
    }

    @JvmStatic
    fun isInterstitialReady(adUnitId: String): Boolean {
        // Runs synchronously so the result can be returned to the caller.
        logger.i("isInterstitialReady(adUnitId=$adUnitId)")

        // loadInterstitial only posts its work, so calling this right after it can still find no
        // entry and return false.
        return interstitials[adUnitId]?.isAdReady() == true
    }

    @JvmStatic
    fun destroyAllInterstitials() {
        scope.launch {
            logger.i("destroyAllInterstitials()")
            // Each stored ad is destroyed before the map is emptied, so later loads start from new
            // instances.
            interstitials.values.forEach { it.destroy() }
            interstitials.clear()
        }
    }

    private fun createAndStoreInterstitial(adUnitId: String): CloudXInterstitialAd {
        logger.i("createAndStoreInterstitial(adUnitId=$adUnitId)")
        // Runs inside the load coroutine on the main thread, so the ad is created with the
        // activity current at that moment. Showing later passes the then-current activity again.
        val ad = CloudX.createInterstitial(activity, adUnitId)
        interstitials[adUnitId] = ad
        return ad
    }

    @JvmStatic
    fun loadRewarded(
        adUnitId: String,
        listener: CloudXRewardedListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        scope.launch {
            logger.i("loadRewarded(adUnitId=$adUnitId)")
            // Uses the same create-or-reuse logic and per-load listener replacement as
            // loadInterstitial, but on the rewarded map.
            val ad = rewardedAds[adUnitId] ?: createAndStoreRewarded(adUnitId)
            ad.listener = listener
            ad.revenueListener = revenueListener
            ad.load()
        }
    }

    @JvmStatic
    fun showRewarded(adUnitId: String, placement: String?, customData: String?) {
        scope.launch {
            logger.i("showRewarded(adUnitId=$adUnitId, placement=$placement, customData=$customData)")
            // An unknown or destroyed id makes this a no-op apart from the log.
            rewardedAds[adUnitId]?.show(activity, placement, customData)
        }
    }

    @JvmStatic
    fun destroyRewarded(adUnitId: String) {
        scope.launch {
            logger.i("destroyRewarded(adUnitId=$adUnitId)")
            rewardedAds[adUnitId]?.destroy()
            rewardedAds.remove(adUnitId)
        }
    }

    @JvmStatic
    fun isRewardedReady(adUnitId: String): Boolean {
        // Runs synchronously so the result can be returned to the caller.
        logger.i("isRewardedReady(adUnitId=$adUnitId)")

        // This can return false right after loadRewarded, because that load is only posted and may
        // not have run yet.
        return rewardedAds[adUnitId]?.isAdReady() == true
    }

    @JvmStatic
    fun destroyAllRewarded() {
        scope.launch {
            logger.i("destroyAllRewarded()")
            // Each rewarded ad is destroyed before the map is cleared, so later loads create new
            // instances.
            rewardedAds.values.forEach { it.destroy() }
            rewardedAds.clear()
        }
    }

    private fun createAndStoreRewarded(adUnitId: String): CloudXRewardedAd {
        logger.i("createAndStoreRewarded(adUnitId=$adUnitId)")
        // The rewarded ad is created with the activity current at load time and stored under its
        // ad unit id.
        val ad = CloudX.createRewarded(activity, adUnitId)
        rewardedAds[adUnitId] = ad
        return ad
    }

    /**
     * Maps the integer privacy state to Boolean? for SDK calls.
     * Returns: false for 0, true for 1, null for -1 or any other value
     */
    private fun toPrivacyFlag(methodName: String, state: Int): Boolean? {
        return when (state) {
            0 -> false
            1 -> true
            -1 -> null
            else -> {
                // Any value other than 0, 1 or -1 ends up as null, like -1, but logs an error
                // naming the calling setter.
                logger.e("$methodName: Invalid privacy state: $state")
                null
            }
        }
    }
}

// Launches a coroutine and discards the resulting Job
private fun CoroutineScope.launchUnit(
    context: CoroutineContext = EmptyCoroutineContext,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    block: suspend CoroutineScope.() -> Unit
) {
    // Forwards all three arguments to launch and discards the returned Job, so callers get Unit.
    launch(context, start, block)
}
