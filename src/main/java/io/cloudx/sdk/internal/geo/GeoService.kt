package io.cloudx.sdk.internal.geo

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ScopedLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.normalizeAndHash

/**
 * Service for fetching and processing geo headers.
 *
 * @param headerMapping Map of server keys to local keys
 */
internal class GeoService(
    private val headerMapping: Map<String, String>,
    private val geoApi: GeoApi
) {
    private val logger: ScopedLogger = CXLogger.forComponent("GeoService")

    /**
     * Fetch geo data from API and process it.
     * @return GeoInfo containing processed geo data, raw geo info, and hashed IP
     */
    suspend fun fetchAndProcessGeo(): GeoInfo {
        return when (val result = geoApi.fetchGeoHeaders()) {
            is CXResult.Success -> {
                processGeoHeaders(result.value)
            }

            is CXResult.Failure -> {
                // Any fetch failure collapses to EMPTY; the error code and message are dropped
                // here.
                GeoInfo.EMPTY
            }
        }
    }

    /**
     * Process geo headers and extract hashed IP.
     */
    private fun processGeoHeaders(rawHeaders: Map<String, String>): GeoInfo {
        val processedGeoInfo = mapGeoHeaders(rawHeaders)
        // Both results come from the same raw map, which is also kept whole as rawGeoInfo.
        val hashedIp = extractAndHashGeoIp(rawHeaders)

        logger.i("Mapped ${processedGeoInfo.size} geo headers: $processedGeoInfo")
        logger.i("Geo IP hash: ${hashedIp ?: "(none)"}")

        return GeoInfo(
            processedGeoInfo = processedGeoInfo,
            rawGeoInfo = rawHeaders,
            hashedGeoIp = hashedIp
        )
    }

    /**
     * Maps server geo headers to local keys using the configured mapping.
     */
    private fun mapGeoHeaders(rawHeaders: Map<String, String>): Map<String, String> {
        // Server keys missing from the response are skipped. If two server keys map to one local
        // key, the later entry wins in toMap.
        return headerMapping.mapNotNull { (serverKey, localKey) ->
            rawHeaders[serverKey]?.let { value ->
                localKey to value
            }
        }.toMap()
    }

    /**
     * Extracts and hashes the geo IP if available.
     */
    private fun extractAndHashGeoIp(rawHeaders: Map<String, String>): String? {
        // Without this header, hashedGeoIp is null.
        return rawHeaders["x-amzn-remapped-x-forwarded-for"]
            ?.normalizeAndHash()
    }
}
