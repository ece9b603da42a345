package io.cloudx.sdk.internal.privacy

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.util.createIabSharedPreferences

/**
 * The IAB US Privacy (CCPA) string a CMP stored in the default SharedPreferences.
 */
internal interface USPrivacyProvider {
    /** `IABUSPrivacy_String` (e.g. "1YNN"), null when absent or blank. */
    fun usPrivacyString(): String?

    companion object {
        fun instance(context: Context): USPrivacyProvider =
            IabUsPrivacyProvider(createIabSharedPreferences(context))
    }
}

internal class IabUsPrivacyProvider(private val prefs: SharedPreferences) : USPrivacyProvider {

    override fun usPrivacyString(): String? =
        prefs.getString(KEY_US_PRIVACY_STRING, null)?.takeIf { it.isNotBlank() }

    companion object {
        const val KEY_US_PRIVACY_STRING = "IABUSPrivacy_String"
    }
}
