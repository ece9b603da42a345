package io.cloudx.sdk.internal.testing

/**
 * Process-wide debug overrides, set by test runs before the SDK initialises. Null means "no
 * override": the server's config and the production endpoint are used.
 */
object CXDebugConfig {
    /**
     * Overrides the config's `deviceConfig.test`: true sends test bid requests, false never does.
     */
    @Volatile
    var forceTestMode: Boolean? = null

    /**
     * Replaces the production config endpoint (for example a server on loopback). Every other
     * URL still comes from the config response.
     */
    @Volatile
    var configEndpointOverride: String? = null
}
