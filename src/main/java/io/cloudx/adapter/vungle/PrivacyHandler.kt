/*
 * Copies the user's manual consent choices from the host SDK's privacy settings into the network
 * SDK. GDPR consent and CCPA opt-out are each applied only when set. A null value leaves the
 * network's current status untouched.
 */
package io.cloudx.adapter.vungle

import android.content.Context
import com.vungle.ads.VunglePrivacySettings
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacySettings
import io.cloudx.sdk.internal.CXLogger

internal object PrivacyHandler : CloudXAdapterPrivacyHandler {

    private val logger = CXLogger.forComponent("VunglePrivacyHandler")

    override fun updatePrivacySettings(context: Context, settings: CloudXAdapterPrivacySettings) {
        logger.d("updatePrivacySettings(manualHasUserConsent=${settings.manualHasUserConsent}, manualIsDoNotSell=${settings.manualIsDoNotSell})")

        settings.manualHasUserConsent?.let { gdpr ->
            VunglePrivacySettings.setGDPRStatus(gdpr, "")
        }

        // CCPA status here means consent to selling. For example, `manualIsDoNotSell = true` is
        // passed as `setCCPAStatus(false)`.
        settings.manualIsDoNotSell?.let { isDoNotSell ->
            VunglePrivacySettings.setCCPAStatus(!isDoNotSell)
        }
    }
}
