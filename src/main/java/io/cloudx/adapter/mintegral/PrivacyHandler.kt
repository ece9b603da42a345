package io.cloudx.adapter.mintegral

import android.content.Context

import com.mbridge.msdk.out.MBridgeSDKFactory

import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacySettings
import io.cloudx.sdk.internal.CXLogger

/**
 * Privacy settings handler for Mintegral adapter.
 * Updates Mintegral SDK consent status when CloudX privacy settings are modified.
 */
internal object PrivacyHandler : CloudXAdapterPrivacyHandler {

    private val logger = CXLogger.forComponent("MintegralPrivacyHandler")

    override fun updatePrivacySettings(
        context: Context,
        settings: CloudXAdapterPrivacySettings
    ) {
        logger.d("updatePrivacySettings(manualHasUserConsent=${settings.manualHasUserConsent}, manualIsDoNotSell=${settings.manualIsDoNotSell})")

        // Any SDK exception is logged and swallowed, so a privacy update never fails the caller.
        try {
            val sdk = MBridgeSDKFactory.getMBridgeSDK()

            // Update consent status based on manual settings
            // manualHasUserConsent: true if user has given consent
            settings.manualHasUserConsent?.let { hasConsent ->
                if (hasConsent) {
                    sdk.setConsentStatus(context, 1)
                } else {
                    sdk.setConsentStatus(context, 0)
                }
            } ?: sdk.setConsentStatus(context)

            // Update Do Not Track (CCPA) setting
            settings.manualIsDoNotSell?.let { isDoNotSell ->
                sdk.setDoNotTrackStatus(context, isDoNotSell)
            }
        } catch (e: Exception) {
            logger.e("Failed to update Mintegral privacy settings", e)
        }
    }
}
