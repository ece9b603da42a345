package io.cloudx.sdk.internal.privacy

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ScopedLogger

/**
 * Decodes the EU_TCF API field from a TC string using raw bit-level parsing.
 *
 * Currently decodes:
 * - PurposeConsent1 (global purpose 1)
 * - PurposeConsent2
 * - VendorConsent (using the configured [vendorId])
 *
 * NOTE: Entitlements (PC_ENT/VC_ENT, IDs 990/991) and publisher data
 * (PUBPURPOSES, IDs 995+) are NOT decoded here.
 */
internal class EuTcfDecoder(private val vendorId: Int) {

    private val logger = CXLogger.forComponent("EuTcfDecoder")

    /**
     * Decodes a raw IAB TCF TC string into a [GppConsent] containing
     * the EU_TCF API section fields (PurposeConsent1, PurposeConsent2, VendorConsent).
     */
    fun decode(tcString: String): GppConsent? {
        // Any exception gives null rather than partial consent values.
        return try {
            val bits = BitStringUtils.base64UrlToBits(tcString)
            logger.d("Decoded TCF bit string length: ${bits.length} bits")

            // Purpose N is at bit 152 + N - 1, so purpose 1 is bit 152 and purpose 2 is bit 153.
            val purposeConsent1 = BitStringUtils.readBit(bits, PURPOSE_CONSENT_OFFSET)
            val purposeConsent2 = BitStringUtils.readBit(bits, PURPOSE_CONSENT_OFFSET + 1)
            // Failures here give false, while the purpose bits read above are still returned.
            val vendorConsent = parseVendorConsent(bits)

            GppConsent(
                euTcfPurposeConsent1 = purposeConsent1,
                euTcfPurposeConsent2 = purposeConsent2,
                euTcfVendorConsent = vendorConsent,
            )
        } catch (e: Exception) {
            logger.e("TC string decode failed", e)
            null
        }
    }

    // ── Field parsing ───────────────────────────────────────────────────────

    private fun parseVendorConsent(bits: String): Boolean {
        try {
            // Safety check
            if (bits.length < VENDOR_CONSENT_OFFSET) {
                logger.e("TCF string too short (${bits.length} bits), missing vendor consent section")
                return false
            }

            // Read MaxVendorId to bounds-check
            val maxVendorId = BitStringUtils.readInt(bits, MAX_VENDOR_ID_OFFSET, MAX_VENDOR_ID_LENGTH)
            // The 16-bit MaxVendorId covers bits 213–228. A vendorId above it means no consent,
            // without reading the vendor section.
            if (vendorId > maxVendorId) {
                logger.d("Vendor $vendorId is beyond MaxVendorId ($maxVendorId), no consent")
                return false
            }

            // Read EncodingType to determine format
            val isRangeEncoding = BitStringUtils.readBit(bits, ENCODING_TYPE_OFFSET)

            return if (!isRangeEncoding) {
                parseVendorConsentBitField(bits)
            } else {
                parseVendorConsentRange(bits)
            }
        } catch (e: Exception) {
            logger.e("Failed to parse vendor consent", e)
            return false
        }
    }

    /** BitField encoding: vendor consent is at ENCODING_TYPE_OFFSET + vendorId */
    private fun parseVendorConsentBitField(bits: String): Boolean {
        // Vendor IDs start at 1, so vendor 1 is bit 230, the first bit after the encoding type.
        val vendorBitPosition = ENCODING_TYPE_OFFSET + vendorId
        if (vendorBitPosition >= bits.length) {
            logger.e("BitField too short for vendor $vendorId")
            return false
        }
        return BitStringUtils.readBit(bits, vendorBitPosition)
    }

    /**
     * Range encoding: parse NumEntries, then iterate entries of IsARange bit followed by
     * a single vendor ID or a start/end vendor ID pair.
     */
    private fun parseVendorConsentRange(bits: String): Boolean {
        val startOffset = VENDOR_CONSENT_OFFSET

        // NumEntries is 12 bits at bit 230. Each entry is a 1-bit flag plus 16 bits (single ID) or
        // 32 bits (start/end pair). For example, one single entry ends at bit 230 + 12 + 17 = 259.
        if (startOffset + 12 > bits.length) {
            logger.e("Range encoding too short, missing NumEntries")
            return false
        }

        val numEntries = BitStringUtils.readInt(bits, startOffset, 12)
        var offset = startOffset + 12

        // Returns at the first match. A truncated entry returns false instead of reading past the
        // end.
        repeat(numEntries) { i ->
            if (offset + 1 > bits.length) {
                logger.e("Range encoding too short at entry $i")
                return false
            }

            val isRange = BitStringUtils.readBit(bits, offset)
            offset += 1

            if (!isRange) {
                // 16-bit single vendor ID
                if (offset + 16 > bits.length) {
                    logger.e("Range encoding too short for single vendor ID")
                    return false
                }
                val singleVendorId = BitStringUtils.readInt(bits, offset, 16)
                offset += 16
                if (singleVendorId == vendorId) return true
            } else {
                // 16-bit StartVendorID, 16-bit EndVendorID
                if (offset + 32 > bits.length) {
                    logger.e("Range encoding too short for vendor range")
                    return false
                }
                val startId = BitStringUtils.readInt(bits, offset, 16)
                val endId = BitStringUtils.readInt(bits, offset + 16, 16)
                offset += 32
                // The range includes both ends. When startId > endId, it matches nothing.
                if (vendorId in startId..endId) return true
            }
        }

        return false
    }

    companion object {
        private const val PURPOSE_CONSENT_OFFSET = 152
        private const val MAX_VENDOR_ID_OFFSET = 213
        private const val MAX_VENDOR_ID_LENGTH = 16
        private const val ENCODING_TYPE_OFFSET = 229
        private const val VENDOR_CONSENT_OFFSET = ENCODING_TYPE_OFFSET + 1
    }
}
