/*
 * Defines the closed set of ad formats, each with a lowercase name; the banner formats also carry
 * a view size.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.adapter.CloudXAdViewSize

sealed class AdType(val name: String) {
    sealed class Banner(val size: CloudXAdViewSize, name: String) : AdType(name) {
        data object Standard : Banner(CloudXAdViewSize.Standard, "banner")
        data object MREC : Banner(CloudXAdViewSize.MREC, "mrec")
    }

    data object Interstitial : AdType("interstitial")
    data object Rewarded : AdType("rewarded")
}
