package io.cloudx.sdk.internal.geo

/**
 * Data class for geo headers and related info.
 * @property processedGeoInfo Map of mapped geo headers
 * @property rawGeoInfo Raw geo info from the endpoint
 * @property hashedGeoIp Hashed IP address (x-amzn-remapped-x-forwarded-for)
 */
data class GeoInfo(
    val processedGeoInfo: Map<String, String>,
    private val rawGeoInfo: Map<String, String>,
    val hashedGeoIp: String?
) {

    /**
     * Header keys are lowercase and are matched exactly against the raw header map.
     */
    companion object {
        private const val COUNTRY_USA = "USA"
        private const val COUNTRY_KEY = "cloudfront-viewer-country-iso3"
        /**
         * Region codes only have meaning within a country, so isCaliforniaUser checks isUSUser
         * first.
         */
        private const val REGION_CALIFORNIA = "CA" // California
        private const val HEADER_KEY_REGION = "cloudfront-viewer-country-region" // California header
        private const val HEADER_KEY_GDPR_APPLIES = "gdpr-applies"
        private const val HEADER_KEY_LATITUDE = "cloudfront-viewer-latitude"
        private const val HEADER_KEY_LONGITUDE = "cloudfront-viewer-longitude"

        // Returned when geo info is unavailable (e.g. the geo API fetch fails).
        val EMPTY = GeoInfo(
            processedGeoInfo = emptyMap(),
            rawGeoInfo = emptyMap(),
            hashedGeoIp = null
        )
    }

    /**
     * Convenience method to check if the user is from the US using the raw geo info
     */
    fun isUSUser(): Boolean = rawGeoInfo[COUNTRY_KEY]?.equals(COUNTRY_USA, ignoreCase = true) == true

    /**
     * Convenience method to check if the user is from California
     */
    fun isCaliforniaUser(): Boolean =
        isUSUser() && rawGeoInfo[HEADER_KEY_REGION]?.equals(REGION_CALIFORNIA, ignoreCase = true) == true

    /**
     * Convenience method to check if the user is from the EU, using the gdpr-applies header
     */
    fun isEUUser(): Boolean {
        // Only the value "true", in any case, counts; a missing or other value gives false.
        return rawGeoInfo[HEADER_KEY_GDPR_APPLIES]?.equals("true", ignoreCase = true) == true
    }

    /**
     * Get the country from the raw geo info
     */
    fun getCountry(): String? {
        return rawGeoInfo[COUNTRY_KEY]
    }

    /**
     * Get the latitude from the raw geo info
     */
    fun getLat(): Float? {
        // Returns null when the header is missing or is not a number, e.g. "37.77" gives 37.77f
        // but "n/a" gives null.
        return rawGeoInfo[HEADER_KEY_LATITUDE]?.toFloatOrNull()
    }

    /**
     * Get the longitude from the raw geo info
     */
    fun getLon(): Float? {
        return rawGeoInfo[HEADER_KEY_LONGITUDE]?.toFloatOrNull()
    }
}
