package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.toAdapterPackagePrefix

/**
 * Resolves adapter metadata for all available network adapters.
 *
 * For each [AdNetwork] with an adapter package prefix, attempts to load the corresponding
 * `{prefix}MetadataProvider` object, which exposes:
 * - `adapterVersion`: The version of the adapter
 * - `networkSdkVersion`: The SDK version of the underlying network
 *
 * Only returns metadata for adapters that were successfully discovered.
 */
internal class AdapterMetadataResolver {

    private val logger = CXLogger.forComponent("AdapterMetadataResolver")

    /**
     * Resolves metadata for all available network adapters.
     *
     * @return List of [AdapterMetadata] for each discovered adapter
     */
    fun resolve(): List<AdapterMetadata> {
        // Every AdNetwork entry is checked in declaration order; networks whose adapter is not on
        // the classpath are dropped, so the list may be empty.
        return AdNetwork.entries.mapNotNull { adNetwork ->
            resolveAdapterMetadata(adNetwork)
        }
    }

    private fun resolveAdapterMetadata(adNetwork: AdNetwork): AdapterMetadata? {
        // Only check networks that have an adapter package prefix
        val prefix = adNetwork.toAdapterPackagePrefix() ?: return null

        // The provider is expected to be a Kotlin object named after the adapter package prefix
        // followed by "MetadataProvider".
        val providerClassName = "${prefix}MetadataProvider"

        // Also null when the class exists but is not an object, or does not implement
        // CloudXAdapterMetadataProvider.
        val provider = loadAdapterObject(providerClassName) as? CloudXAdapterMetadataProvider
            ?: return null

        logger.d("Discovered adapter metadata: network=${adNetwork.networkName}, " +
                "adapterVersion=${provider.adapterVersion}, networkSdkVersion=${provider.networkSdkVersion}")

        return AdapterMetadata(
            network = adNetwork,
            adapterVersion = provider.adapterVersion,
            networkSdkVersion = provider.networkSdkVersion
        )
    }

    /**
     * Loads a Kotlin object instance by class name; returns null if it can't be loaded.
     */
    private fun loadAdapterObject(className: String): Any? {
        return try {
            // objectInstance is null for classes that are not Kotlin objects; a missing class
            // throws and is caught below.
            Class.forName(className).kotlin.objectInstance
        } catch (e: Exception) {
            logger.d("Adapter metadata provider not found: $className")
            null
        }
    }
}
