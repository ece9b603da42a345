package io.cloudx.sdk.adapter

/**
 * Privacy values handed to each adapter's [CloudXAdapterPrivacyHandler]. [hasUserConsent] and
 * [isDoNotSell] are resolved from the IAB strings with the publisher's values as fallback; the
 * manual ones are only what the publisher set. Null means unknown.
 */
interface CloudXAdapterPrivacySettings {
    val hasUserConsent: Boolean?
    val isDoNotSell: Boolean?
    val manualHasUserConsent: Boolean?
    val manualIsDoNotSell: Boolean?
}
