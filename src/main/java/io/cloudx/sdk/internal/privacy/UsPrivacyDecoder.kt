package io.cloudx.sdk.internal.privacy

import io.cloudx.sdk.internal.CXLogger

/**
 * Decodes opt-out sale status from US-CA or US-National GPP payloads.
 */
internal class UsPrivacyDecoder {

    private val logger = CXLogger.forComponent("UsPrivacyDecoder")

    companion object {
        // US-CA opt-out field offsets
        private const val US_CA_SALE_OPT_OUT_OFFSET = 12
        private const val US_CA_SALE_OPT_OUT_LENGTH = 2
        // The CA fields are adjacent 2-bit slots, with sale at bits 12 to 13 and sharing at 14 to
        // 15.
        private const val US_CA_SHARING_OPT_OUT_OFFSET = 14
        private const val US_CA_SHARING_OPT_OUT_LENGTH = 2

        // US National opt-out field offsets
        private const val US_NATIONAL_SALE_OPT_OUT_OFFSET = 18
        // The national fields sit back to back, with sale at 18 to 19, sharing at 20 to 21 and
        // targeted at 22 to 23.
        private const val US_NATIONAL_SHARING_OPT_OUT_OFFSET = 20
        private const val US_NATIONAL_TARGETED_OPT_OUT_OFFSET = 22
        private const val US_PRIVACY_OPT_OUT_LENGTH = 2
    }

    /**
     * Decodes US-CA section opt-out fields (sale and sharing opt-out).
     */
    fun decodeUsCa(payload: String): GppConsent? {
        // Any exception while decoding is logged and turned into null, so a malformed payload
        // yields no consent instead of propagating.
        return try {
            val bits = BitStringUtils.base64UrlToBits(payload)
            val saleOptOut = readOptOut(bits, US_CA_SALE_OPT_OUT_OFFSET, US_CA_SALE_OPT_OUT_LENGTH)
            val sharingOptOut = readOptOut(bits, US_CA_SHARING_OPT_OUT_OFFSET, US_CA_SHARING_OPT_OUT_LENGTH)

            GppConsent(
                gpcSale = saleOptOut,
                guardianDoNotSell = sharingOptOut
            )
        } catch (e: Exception) {
            logger.e("US-CA decode failed", e)
            null
        }
    }

    /**
     * Decodes US-National section opt-out fields.
     * Sale opt-out defaults to 0 when missing; sharing opt-out falls back to targeted advertising opt-out.
     */
    fun decodeUsNational(payload: String): GppConsent? {
        return try {
            val bits = BitStringUtils.base64UrlToBits(payload)
            val saleOptOut = readOptOut(bits, US_NATIONAL_SALE_OPT_OUT_OFFSET, US_PRIVACY_OPT_OUT_LENGTH)
            val sharingOptOut = readOptOut(bits, US_NATIONAL_SHARING_OPT_OUT_OFFSET, US_PRIVACY_OPT_OUT_LENGTH)
            val targetedOptOut = readOptOut(bits, US_NATIONAL_TARGETED_OPT_OUT_OFFSET, US_PRIVACY_OPT_OUT_LENGTH)

            val guardianOptOut = sharingOptOut ?: targetedOptOut

            // Only the national sale defaults to 0. The CA decoder leaves a missing sale field
            // null.
            GppConsent(
                gpcSale = saleOptOut ?: 0,
                guardianDoNotSell = guardianOptOut
            )
        } catch (e: Exception) {
            logger.e("US-National decode failed", e)
            null
        }
    }

    /**
     * Reads opt-out field from bit string.
     * Returns null if field doesn't exist or is outside bounds.
     */
    private fun readOptOut(bits: String, offset: Int, length: Int): Int? {
        // A payload too short for a field gives null instead of throwing. For example, with 13
        // bits the CA sale field, which needs 12 + 2 = 14 bits, is absent.
        if (offset + length > bits.length) return null
        val field = bits.substring(offset, offset + length)
        // Each field is an unsigned binary value, so a 2-bit field reads as 0 to 3, and "10" reads
        // as 2. Non-binary characters give null.
        return field.toIntOrNull(2)
    }
}
