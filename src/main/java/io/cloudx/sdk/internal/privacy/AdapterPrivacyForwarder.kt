/*
 * Gathers privacy signals from IAB SharedPreferences keys, TCF, US Privacy and GPP providers, plus
 * the publisher's ManualPrivacyState, and pushes one combined settings object to every adapter
 * privacy handler. Consent and do-not-sell are each resolved through a fallback chain, with null
 * meaning no data. Handlers come from the constructor override or are found by reflection on first
 * use. startListening hooks both the preference listener and the manual-state callback so any
 * change triggers a new push, and stopListening removes both.
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ScopedLogger
import io.cloudx.sdk.internal.toAdapterPackagePrefix
import io.cloudx.sdk.internal.util.createIabSharedPreferences
import kotlin.jvm.kotlin

internal class AdapterPrivacyForwarder (
    private val context: Context,
    private val iabSharedPrefs: SharedPreferences = createIabSharedPreferences(context),
    private val tcfProvider: TCFProvider = TCFProvider.instance(context),
    private val usPrivacyProvider: USPrivacyProvider = USPrivacyProvider.instance(context),
    private val gppProvider: GPPProvider = GPPProvider.instance(context),
    overrideHandlers: List<CloudXAdapterPrivacyHandler>? = null,
) {

    private val logger: ScopedLogger = CXLogger.forComponent("AdapterPrivacyForwarder")

    /**
     * Lazy, so the reflection lookup runs on the first push rather than at construction; an empty
     * override list is not null, so it still skips discovery.
     */
    private val handlers: List<CloudXAdapterPrivacyHandler> by lazy {
        overrideHandlers ?: discoverHandlers()
    }

    /**
     * Kept in a field because unregistering needs the same listener instance that was registered.
     */
    private val spListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key in IAB_PRIVACY_KEYS) {
            logger.d("IAB privacy key changed: $key — pushing to adapters")
            pushToAdapters()
        }
    }

    fun pushToAdapters() {
        // Adapters get both the resolved values and the raw manual values, so they can tell a
        // fallback result from the publisher's own input.
        val settings = CXAdapterPrivacySettings(
            resolveHasUserConsent(),
            resolveIsDoNotSell(),
            ManualPrivacyState.hasUserConsent,
            ManualPrivacyState.isDoNotSell,
        )
        logger.d("Pushing privacy to ${handlers.size} adapters: $settings")
        // Each handler is isolated, so one adapter throwing does not stop the others from
        // receiving the update.
        handlers.forEach { handler ->
            try {
                handler.updatePrivacySettings(context, settings)
            } catch (e: Exception) {
                logger.e("Failed to update privacy for ${handler::class.simpleName}", e)
            }
        }
    }

    fun startListening() {
        iabSharedPrefs.registerOnSharedPreferenceChangeListener(spListener)
        // onChanged holds a single callback, so this replaces any earlier one, and stopListening
        // clears it whatever was set.
        ManualPrivacyState.onChanged = { pushToAdapters() }
        logger.d("Started listening for privacy changes")
    }

    fun stopListening() {
        iabSharedPrefs.unregisterOnSharedPreferenceChangeListener(spListener)
        ManualPrivacyState.onChanged = null
        logger.d("Stopped listening for privacy changes")
    }

    /**
     * Resolves tri-state consent for adapters.
     * Fallback chain:
     *   1. IAB GDPR consent (from TCF / GPP)
     *   2. ManualPrivacyState (publisher fallback)
     *   3. null (no data — adapters use own defaults)
     */
    internal fun resolveHasUserConsent(): Boolean? =
        resolveIabGdprConsent(tcfProvider, gppProvider) ?: ManualPrivacyState.hasUserConsent

    /**
     * Resolves tri-state DNS for adapters.
     * Fallback chain:
     *   1. GPP US_CA section, then US_NATIONAL section
     *   2. IAB US Privacy string (3-char)
     *   3. ManualPrivacyState
     *   4. null (no data — adapters use own defaults)
     */
    internal fun resolveIsDoNotSell(): Boolean? {
        val gppConsent = gppProvider.decodeGpp(GppTarget.US_CA)
            ?: gppProvider.decodeGpp(GppTarget.US_NATIONAL)
        // Any decoded GPP US section wins outright, even when the US Privacy string or manual
        // state disagree; US_CA is tried before US_NATIONAL.
        if (gppConsent != null) return gppConsent.requiresPiiRemoval()

        return resolveIabUsPrivacyDoNotSell(usPrivacyProvider) ?: ManualPrivacyState.isDoNotSell
    }

    private fun discoverHandlers(): List<CloudXAdapterPrivacyHandler> {
        return AdNetwork.entries.mapNotNull { network ->
            val pkg = network.toAdapterPackagePrefix() ?: return@mapNotNull null
            try {
                val cls = Class.forName("${pkg}PrivacyHandler")
                // objectInstance is null for classes that are not Kotlin objects, so only object
                // singletons implementing the handler interface are kept; a missing class throws
                // and is logged as having no handler.
                val handler = cls.kotlin.objectInstance as? CloudXAdapterPrivacyHandler
                if (handler != null) logger.d("Discovered privacy handler for ${network.networkName}")
                handler
            } catch (_: Exception) {
                logger.d("No privacy handler for ${network.networkName}")
                null
            }
        }
    }

    companion object {
        private val IAB_PRIVACY_KEYS = setOf(
            "IABTCF_TCString",
            "IABTCF_gdprApplies",
            "IABUSPrivacy_String",
            "IABGPP_HDR_GppString",
            "IABGPP_GppSID"
        )
    }
}
