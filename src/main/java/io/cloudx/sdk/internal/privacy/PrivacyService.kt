package io.cloudx.sdk.internal.privacy

import android.content.Context
import io.cloudx.sdk.internal.geo.GeoInfo

internal class PrivacyService(
    context: Context,
    private val geoInfo: GeoInfo,
    tcfProvider: TCFProvider = TCFProvider.instance(context),
    usPrivacyProvider: USPrivacyProvider = USPrivacyProvider.instance(context),
    val gppProvider: GPPProvider = GPPProvider.instance(context)
) : TCFProvider by tcfProvider,
    USPrivacyProvider by usPrivacyProvider,
    GPPProvider by gppProvider {

    /**
     * EU is checked first, so a user flagged as both EU and US gets only the GDPR rule. Any other
     * region never clears data.
     */
    fun shouldClearPersonalData(): Boolean = when {
        geoInfo.isEUUser() -> checkGdprRequiresPiiRemoval()
        geoInfo.isUSUser() -> checkUsPrivacyRequiresPiiRemoval()
        else -> false
    }

    /**
     * Returns true if the US GPP section, the IAB US Privacy string or the manual state
     * indicates opt-out of Sale (CCPA), checked in that order.
     * Returns false when no signal is present.
     */
    private fun checkUsPrivacyRequiresPiiRemoval(): Boolean {
        // For California users, a missing or undecodable CA section falls back to the national
        // one. The let applies to whichever branch ran.
        if (geoInfo.isCaliforniaUser()) {
            decodeGpp(GppTarget.US_CA) ?: decodeGpp(GppTarget.US_NATIONAL)
        } else {
            decodeGpp(GppTarget.US_NATIONAL)
        }?.let { return it.requiresPiiRemoval() }

        // This is reached only when no GPP section decoded, so a GPP signal always outranks the
        // IAB string and the manual state.
        resolveIabUsPrivacyDoNotSell(this)?.let { return it }
        ManualPrivacyState.isDoNotSell?.let { return it }

        return false
    }

    /**
     * Returns true if GDPR consent indicates user refused.
     * Returns false when no signal is present.
     */
    private fun checkGdprRequiresPiiRemoval(): Boolean {
        // Granted consent means the data is kept, hence the negation.
        resolveIabGdprConsent(this, gppProvider)?.let { return !it }
        ManualPrivacyState.hasUserConsent?.let { return !it }
        return false
    }

    /**
     * Whether GDPR applies, based on the user's geo (EU user).
     */
    fun resolveGdprApplies(): Boolean = geoInfo.isEUUser()

    /**
     * Returns the IAB signal to send on the wire.
     *
     * Policy for GPP presence:
     * - If a GPP string is present, send that string and do NOT fall back to a TCStringV2.
     * - If GPP is not present but a non-blank TCF string exists, return "DBABMA~" + TCF.
     * - Otherwise, return null (no signal).
     */
    fun resolveGppString(): String? =
        gppString() ?: tcString()?.takeIf { it.isNotBlank() }?.let {
            "DBABMA~$it"
        }

    /**
     * Returns GPP Section IDs to send on the wire.
     *
     * Policy mirrors [resolveGppString]:
     * - If a GPP sid list exists -> return it (possibly empty).
     * - If only a TCF string exists -> return [2] for EU TCFv2.
     * - If neither exists -> return null.
     */
    fun resolveGppSid(): List<Int>? =
        gppSid() ?: tcString()?.takeIf { it.isNotBlank() }?.let {
            // Keep this in step with resolveGppString. Both use the same non-blank TCF test, so
            // this sid is never sent without the prefixed string.
            listOf(2)
        }

    /**
     * Returns the US Privacy string to send on the wire (if any).
     */
    fun resolveUsPrivacyString(): String? = usPrivacyString()

}
