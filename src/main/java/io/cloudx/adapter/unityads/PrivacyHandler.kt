/*
 * Forwards CloudX privacy settings to the Unity Ads SDK, mapping user consent to setUserConsent
 * and do-not-sell to setUserOptOut.
 */
package io.cloudx.adapter.unityads

import android.content.Context

import com.unity3d.ads.UnityAds

import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacySettings
import io.cloudx.sdk.internal.CXLogger

object PrivacyHandler : CloudXAdapterPrivacyHandler {

    private val logger = CXLogger.forComponent("UnityAdsPrivacyHandler")

    override fun updatePrivacySettings(context: Context, settings: CloudXAdapterPrivacySettings) {
        logger.d("updatePrivacySettings(hasUserConsent=${settings.hasUserConsent}, isDoNotSell=${settings.isDoNotSell})")
        try {
            // A null setting is not sent, so the SDK keeps its previous value. An exception is
            // logged rather than thrown, and if it comes from the first call the second is
            // skipped.
            settings.hasUserConsent?.let { UnityAds.setUserConsent(it) }
            settings.isDoNotSell?.let { UnityAds.setUserOptOut(it) }
        } catch (e: Exception) {
            logger.e("Failed to update Unity Ads privacy settings", e)
        }
    }
}
