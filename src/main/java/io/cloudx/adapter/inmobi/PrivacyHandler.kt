/*
 * Passes the publisher's manual privacy choices to InMobi. Consent goes to the SDK's partner GDPR
 * consent as a JSON object, and the do-not-sell flag goes to InMobi's compliance API.
 */
package io.cloudx.adapter.inmobi

import android.content.Context
import com.inmobi.compliance.InMobiPrivacyCompliance
import com.inmobi.sdk.InMobiSdk
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacySettings
import io.cloudx.sdk.internal.CXLogger
import org.json.JSONException
import org.json.JSONObject

internal object PrivacyHandler : CloudXAdapterPrivacyHandler {

    private val logger = CXLogger.forComponent("InMobiPrivacyHandler")

    /**
     * Each setting is applied only when it is non-null; for a null value no InMobi call is made.
     * JSONObject.put can throw JSONException, hence the annotation.
     */
    @Throws(JSONException::class)
    override fun updatePrivacySettings(
        context: Context,
        settings: CloudXAdapterPrivacySettings,
    ) {
        logger.d("updatePrivacySettings(manualHasUserConsent=${settings.manualHasUserConsent}, manualIsDoNotSell=${settings.manualIsDoNotSell})")

        // GDPR: Use InMobiSdk.setPartnerGDPRConsent
        settings.manualHasUserConsent?.let { hasConsent ->
            InMobiSdk.setPartnerGDPRConsent(
                JSONObject().put("gdpr_consent_available", hasConsent)
            )
        }

        // DoNotSell: Use InMobiPrivacyCompliance.setDoNotSell
        settings.manualIsDoNotSell?.let { isDoNotSell ->
            InMobiPrivacyCompliance.setDoNotSell(isDoNotSell)
        }
    }
}
