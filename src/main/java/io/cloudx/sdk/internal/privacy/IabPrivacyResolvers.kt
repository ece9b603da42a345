package io.cloudx.sdk.internal.privacy

/**
 * GDPR consent from the IAB strings: the GPP EU TCF section first, then the TCF string unless the
 * CMP says GDPR does not apply. True means consent to personal data use, false refusal, null no
 * IAB signal (callers fall back to [ManualPrivacyState]).
 */
internal fun resolveIabGdprConsent(tcfProvider: TCFProvider, gppProvider: GPPProvider): Boolean? {
    gppProvider.decodeGpp(GppTarget.EU_TCF)?.let { return !it.requiresPiiRemoval() }
    if (tcfProvider.gdprApplies() == false) return null
    return tcfProvider.decodeTcf()?.let { !it.requiresPiiRemoval() }
}

/**
 * Do-not-sell from the IAB US Privacy string ("1YNN": version, notice, opt-out of sale, LSPA):
 * true for an opt-out 'Y', false for 'N', null when the string is absent, malformed or says
 * not applicable ('-').
 */
internal fun resolveIabUsPrivacyDoNotSell(usPrivacyProvider: USPrivacyProvider): Boolean? {
    val value = usPrivacyProvider.usPrivacyString() ?: return null
    if (value.length != 4 || value[0] != '1') return null
    return when (value[2].uppercaseChar()) {
        'Y' -> true
        'N' -> false
        else -> null
    }
}
