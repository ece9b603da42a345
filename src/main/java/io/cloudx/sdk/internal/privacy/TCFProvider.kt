package io.cloudx.sdk.internal.privacy

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.util.createIabSharedPreferences

/**
 * The IAB TCF v2 signals a CMP stored in the default SharedPreferences.
 */
internal interface TCFProvider {
    /** `IABTCF_TCString`, null when absent. */
    fun tcString(): String?

    /** `IABTCF_gdprApplies`: true for 1, false for 0, null when absent or unreadable. */
    fun gdprApplies(): Boolean?

    /** The consent fields decoded from [tcString], null when there is none or it does not decode. */
    fun decodeTcf(): GppConsent?

    companion object {
        fun instance(context: Context): TCFProvider =
            IabTcfProvider(createIabSharedPreferences(context))
    }
}

/**
 * Reads the preferences on every call, so a CMP's later writes are seen at once.
 */
internal class IabTcfProvider(
    private val prefs: SharedPreferences,
) : TCFProvider {

    private val decoder = EuTcfDecoder(CLOUDX_TCF_VENDOR_ID)

    override fun tcString(): String? = prefs.getString(KEY_TC_STRING, null)

    override fun gdprApplies(): Boolean? = when (val value = prefs.all[KEY_GDPR_APPLIES]) {
        is Number -> value.toInt() == 1
        is String -> value.toIntOrNull()?.let { it == 1 }
        else -> null
    }

    override fun decodeTcf(): GppConsent? =
        tcString()?.takeIf { it.isNotBlank() }?.let { decoder.decode(it) }

    companion object {
        const val KEY_TC_STRING = "IABTCF_TCString"
        const val KEY_GDPR_APPLIES = "IABTCF_gdprApplies"

        /**
         * The SDK's vendor id in the IAB Global Vendor List, whose vendor consent bit is read.
         */
        const val CLOUDX_TCF_VENDOR_ID = 1_316
    }
}
