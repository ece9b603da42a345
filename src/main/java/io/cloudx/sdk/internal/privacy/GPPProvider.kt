package io.cloudx.sdk.internal.privacy

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.createIabSharedPreferences

/**
 * The IAB GPP signals a CMP stored in the default SharedPreferences.
 */
internal interface GPPProvider {
    /** `IABGPP_HDR_GppString`, null when absent or blank. */
    fun gppString(): String?

    /**
     * `IABGPP_GppSID` as section ids ("7_8" gives [7, 8]); empty when stored blank, null when
     * absent.
     */
    fun gppSid(): List<Int>?

    /**
     * Decodes the [target] section of the GPP string, null when the string or the section is
     * missing or does not decode.
     */
    fun decodeGpp(target: GppTarget): GppConsent?

    companion object {
        fun instance(context: Context): GPPProvider =
            IabGppProvider(createIabSharedPreferences(context))
    }
}

/**
 * A GPP string is `header~section~section...`. The header (base64url) holds Type (6 bits, 3),
 * Version (6 bits) and the section ids as a Fibonacci-coded range; the sections follow in that
 * order.
 */
internal class IabGppProvider(
    private val prefs: SharedPreferences,
) : GPPProvider {

    private val logger = CXLogger.forComponent("GPPProvider")
    private val euTcfDecoder = EuTcfDecoder(IabTcfProvider.CLOUDX_TCF_VENDOR_ID)
    private val usPrivacyDecoder = UsPrivacyDecoder()

    override fun gppString(): String? =
        prefs.getString(KEY_GPP_STRING, null)?.takeIf { it.isNotBlank() }

    override fun gppSid(): List<Int>? =
        prefs.getString(KEY_GPP_SID, null)
            ?.split('_')
            ?.mapNotNull { it.trim().toIntOrNull() }

    override fun decodeGpp(target: GppTarget): GppConsent? {
        val gpp = gppString() ?: return null
        val parts = gpp.split('~')
        val sectionIds = try {
            decodeHeaderSectionIds(parts[0])
        } catch (e: Exception) {
            logger.e("GPP header decode failed", e)
            return null
        }
        val index = sectionIds.indexOf(target.sectionId)
        if (index < 0) return null
        val payload = parts.getOrNull(index + 1)?.takeIf { it.isNotBlank() } ?: return null
        return when (target) {
            GppTarget.EU_TCF -> euTcfDecoder.decode(payload)
            GppTarget.US_NATIONAL -> usPrivacyDecoder.decodeUsNational(payload)
            GppTarget.US_CA -> usPrivacyDecoder.decodeUsCa(payload)
        }
    }

    /**
     * The section ids listed in a GPP header, in order. Each range entry is a 1-bit IsRange flag,
     * then a Fibonacci offset from the previous id and, for a range, a Fibonacci length.
     */
    private fun decodeHeaderSectionIds(header: String): List<Int> {
        val bits = BitStringUtils.base64UrlToBits(header)
        val type = BitStringUtils.readInt(bits, 0, 6)
        require(type == GPP_HEADER_TYPE) { "Not a GPP header (type $type)" }
        val numEntries = BitStringUtils.readInt(bits, 12, 12)
        var offset = 24
        var lastId = 0
        val ids = mutableListOf<Int>()
        repeat(numEntries) {
            val isRange = BitStringUtils.readBit(bits, offset)
            offset += 1
            val (start, afterStart) = BitStringUtils.readFibonacci(bits, offset)
            offset = afterStart
            val startId = lastId + start
            if (isRange) {
                val (length, afterEnd) = BitStringUtils.readFibonacci(bits, offset)
                offset = afterEnd
                val endId = startId + length
                ids += startId..endId
                lastId = endId
            } else {
                ids += startId
                lastId = startId
            }
        }
        return ids
    }

    companion object {
        const val KEY_GPP_STRING = "IABGPP_HDR_GppString"
        const val KEY_GPP_SID = "IABGPP_GppSID"
        private const val GPP_HEADER_TYPE = 3
    }
}
