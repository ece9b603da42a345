package io.cloudx.sdk.internal.privacy

/**
 * Builds IAB strings bit by bit for tests.
 */
object IabStrings {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

    /** Bits ('0'/'1') as base64url, zero-padded to whole characters. */
    fun encode(bits: String): String =
        bits.padEnd((bits.length + 5) / 6 * 6, '0').chunked(6).map { ALPHABET[it.toInt(2)] }.joinToString("")

    /**
     * A TCF v2 core string with purposes 1 and 2 as given and the vendor's consent, bit-field or
     * range encoded.
     */
    fun tcString(purpose1: Boolean, purpose2: Boolean, vendorId: Int, vendorConsent: Boolean, range: Boolean = false): String {
        val bits = CharArray(230) { '0' }
        bits[152] = if (purpose1) '1' else '0'
        bits[153] = if (purpose2) '1' else '0'
        vendorId.toString(2).padStart(16, '0').forEachIndexed { i, c -> bits[213 + i] = c }
        val vendorSection = if (range) {
            bits[229] = '1'
            val entries = if (vendorConsent) "1" + vendorId.toString(2).padStart(16, '0').repeat(2) else ""
            (if (vendorConsent) 1 else 0).toString(2).padStart(12, '0') + entries
        } else {
            (1..vendorId).joinToString("") { if (it == vendorId && vendorConsent) "1" else "0" }
        }
        return encode(String(bits) + vendorSection)
    }

    /** A US-CA section: version 1, sale opt-out and sharing opt-out (0 n/a, 1 opted out, 2 not). */
    fun usCaSection(saleOptOut: Int, sharingOptOut: Int): String =
        encode("000001" + "000000" + two(saleOptOut) + two(sharingOptOut))

    /** A US-National section: version 1, then sale and sharing opt-outs. */
    fun usNationalSection(saleOptOut: Int, sharingOptOut: Int): String =
        encode("000001" + "0".repeat(12) + two(saleOptOut) + two(sharingOptOut) + "00")

    private fun two(value: Int) = value.toString(2).padStart(2, '0')

    /** GPP headers listing one section: EU TCF (2), US-National (7), US-CA (8). */
    const val GPP_HEADER_EU_TCF = "DBABMA"
    const val GPP_HEADER_US_NATIONAL = "DBABLA"
    const val GPP_HEADER_US_CA = "DBABBg"
}
