package io.cloudx.sdk.internal.privacy

/**
 * The consent fields decoded from one IAB section (EU TCF v2, US-CA or US-National). A field the
 * section does not carry stays null.
 *
 * @property euTcfPurposeConsent1 TCF purpose 1 (store and access information on a device)
 * @property euTcfPurposeConsent2 TCF purpose 2 (use limited data to select advertising)
 * @property euTcfVendorConsent consent for the SDK's own TCF vendor id
 * @property gpcSale US sale opt-out: 0 not applicable, 1 opted out, 2 did not opt out
 * @property guardianDoNotSell US sharing opt-out (targeted advertising for US-National when
 * sharing is absent), same values as [gpcSale]
 */
internal data class GppConsent(
    val euTcfPurposeConsent1: Boolean? = null,
    val euTcfPurposeConsent2: Boolean? = null,
    val euTcfVendorConsent: Boolean? = null,
    val gpcSale: Int? = null,
    val guardianDoNotSell: Int? = null,
) {
    /**
     * True when personal data must not be used: any decoded EU TCF consent is refused, or the user
     * opted out of sale or sharing (value 1).
     */
    fun requiresPiiRemoval(): Boolean =
        euTcfPurposeConsent1 == false ||
            euTcfPurposeConsent2 == false ||
            euTcfVendorConsent == false ||
            gpcSale == OPTED_OUT ||
            guardianDoNotSell == OPTED_OUT

    private companion object {
        const val OPTED_OUT = 1
    }
}

/**
 * The GPP sections the SDK decodes, with their GPP section ids.
 */
internal enum class GppTarget(val sectionId: Int) {
    EU_TCF(2),
    US_NATIONAL(7),
    US_CA(8),
}
