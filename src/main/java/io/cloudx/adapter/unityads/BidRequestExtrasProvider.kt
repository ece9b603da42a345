/*
 * Supplies the Unity Ads bid token as a bid-request extra by turning the callback-based
 * UnityAds.getToken into a suspending call. provideExtras first requires an initialized Unity Ads
 * SDK, so Initializer must have succeeded before a token can be produced. It then suspends until
 * the token listener fires, returning a one-entry map keyed "bid_token" or a failure.
 */
package io.cloudx.adapter.unityads

import android.content.Context

import com.unity3d.ads.AdFormat
import com.unity3d.ads.IUnityAdsTokenListener
import com.unity3d.ads.MediationInfo
import com.unity3d.ads.TokenConfiguration
import com.unity3d.ads.UnityAds

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.CXResult

import kotlinx.coroutines.suspendCancellableCoroutine

import kotlin.coroutines.resume

object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider {
    private val logger = CXLogger.forComponent("UnityAdsBidRequestExtrasProvider")

    /**
     * Identifies the mediation layer as "cloudx" and reports AdapterVersion in both version slots,
     * the same values Initializer sends.
     */
    private fun mediationInfo(): MediationInfo = MediationInfo("cloudx", AdapterVersion, AdapterVersion)

    override suspend fun provideExtras(context: Context): CXResult<Map<String, String>> {
        // Returns ADAPTER_NOT_INITIALIZED at once, without suspending or asking the SDK for a
        // token.
        if (!UnityAds.isInitialized()) {
            logger.w("Unity Ads not initialized, cannot provide bid token")
            return CXResult.Failure(CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Unity Ads not initialized"))
        }

        // The UNSPECIFIED format requests a token that is not tied to banner, interstitial or
        // rewarded.
        return suspendCancellableCoroutine { continuation ->
            val tokenConfig = TokenConfiguration.Builder(AdFormat.UNSPECIFIED)
                .withMediationInfo(mediationInfo())
                .build()

            UnityAds.getToken(
                tokenConfig,
                object : IUnityAdsTokenListener {
                    override fun onUnityAdsTokenReady(token: String?) {
                        if (token != null) {
                            logger.d("Bid token collected successfully")
                            // A token that arrives after the caller was cancelled is dropped, so a
                            // finished continuation is never resumed.
                            if (continuation.isActive) {
                                continuation.resume(
                                    CXResult.Success(
                                        mapOf("bid_token" to token)
                                    )
                                )
                            }
                        } else {
                            // A null token is reported as ADAPTER_INTERNAL_ERROR rather than as an
                            // empty map.
                            logger.e("Bid token is null")
                            if (continuation.isActive) {
                                continuation.resume(
                                    CXResult.Failure(
                                        CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                                            "Unity bid token is null"
                                        )
                                    )
                                )
                            }
                        }
                    }
                }
            )

            // Cancellation only logs. The pending getToken request is not withdrawn, and the
            // isActive checks ignore its later callback.
            continuation.invokeOnCancellation {
                logger.d("Bid token collection cancelled")
            }
        }
    }
}
