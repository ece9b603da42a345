package io.cloudx.sdk

import android.app.Activity
import android.content.Context
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.LogcatHandler
import io.cloudx.sdk.internal.ads.banner.CXAdView
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.CXInterstitialAd
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.CXRewardedAd
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.internal.state.SdkKeyValueState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.launch

/**
 * The SDK's public entry point: initialization, logging, privacy, targeting and ad creation.
 *
 * Ads can be created before initialization completes; they start loading once it does.
 */
object CloudX {

    private const val SDK_VERSION = "3.0.0"

    private val logger = CXLogger.forComponent("CloudX")
    private val scope = ThreadUtils.createMainScope("CloudX")

    @JvmStatic
    fun getVersion(): String = SDK_VERSION

    @JvmStatic
    fun isInitialized(): Boolean = CXSdk.getInstance().isInitialized

    /**
     * Fetches the config for [configuration]'s app key and sets up the session. [listener] is
     * called on the main thread with the outcome; if the SDK is already initialized it is called
     * with success at once.
     */
    @JvmStatic
    fun initialize(
        context: Context,
        configuration: CloudXInitializationConfiguration,
        listener: CloudXInitializationListener,
    ) {
        logger.i("initialize(appKey=${configuration.appKey}, pluginVersion=${configuration.pluginVersion})")
        scope.launch {
            val result = CXSdk.getInstance().initialize(
                context,
                configuration.appKey,
                configuration.pluginVersion,
            )
            when (result) {
                is CXResult.Success -> listener.onInitialized()
                is CXResult.Failure -> listener.onInitializationFailed(result.error)
            }
        }
    }

    /** The lowest level written to Logcat. */
    @JvmStatic
    fun setMinLogLevel(level: CloudXLogLevel) {
        LogcatHandler.setMinLevel(level)
    }

    /**
     * The publisher's GDPR consent, used when no IAB consent string is present; null clears it.
     */
    @JvmStatic
    fun setHasUserConsent(hasUserConsent: Boolean?) {
        ManualPrivacyState.hasUserConsent = hasUserConsent
    }

    /**
     * The publisher's CCPA do-not-sell choice, used when no IAB/GPP signal is present; null
     * clears it.
     */
    @JvmStatic
    fun setDoNotSell(doNotSell: Boolean?) {
        ManualPrivacyState.isDoNotSell = doNotSell
    }

    /** The app's already hashed user id, sent with bid requests. */
    @JvmStatic
    fun setHashedUserId(hashedUserId: String) {
        SdkKeyValueState.hashedUserId = hashedUserId
    }

    /** A user-level targeting key-value sent with bid requests; a repeated key replaces the value. */
    @JvmStatic
    fun setUserKeyValue(key: String, value: String) {
        SdkKeyValueState.userKeyValues[key] = value
    }

    /** An app-level targeting key-value sent with bid requests; a repeated key replaces the value. */
    @JvmStatic
    fun setAppKeyValue(key: String, value: String) {
        SdkKeyValueState.appKeyValues[key] = value
    }

    /** Clears the hashed user id and every user and app key-value. */
    @JvmStatic
    fun clearAllKeyValues() {
        SdkKeyValueState.clear()
    }

    @JvmStatic
    fun createBanner(activity: Activity, adUnitId: String): CloudXAdView =
        CXAdView(activity, adUnitId, AdType.Banner.Standard)

    @JvmStatic
    fun createMREC(activity: Activity, adUnitId: String): CloudXAdView =
        CXAdView(activity, adUnitId, AdType.Banner.MREC)

    @JvmStatic
    fun createInterstitial(activity: Activity, adUnitId: String): CloudXInterstitialAd =
        CXInterstitialAd(adUnitId)

    @JvmStatic
    fun createRewarded(activity: Activity, adUnitId: String): CloudXRewardedAd =
        CXRewardedAd(adUnitId)
}
