package io.cloudx.sdk.internal

/**
 * The package prefix, dot included, under which this network's adapter classes are looked up by
 * name (`Initializer`, `BannerFactory`, `InterstitialFactory`, `RewardedFactory`,
 * `BidRequestExtrasProvider`, `PrivacyHandler`, `MetadataProvider`).
 *
 * Null for networks without an external adapter: CloudX bids are rendered inside the SDK, and an
 * [AdNetwork.Unknown] has no adapter at all.
 */
internal fun AdNetwork.toAdapterPackagePrefix(): String? = when (this) {
    AdNetwork.InMobi -> "io.cloudx.adapter.inmobi."
    AdNetwork.Meta -> "io.cloudx.adapter.meta."
    AdNetwork.Mintegral -> "io.cloudx.adapter.mintegral."
    AdNetwork.UnityAds -> "io.cloudx.adapter.unityads."
    AdNetwork.Vungle -> "io.cloudx.adapter.vungle."
    AdNetwork.CloudX -> null
    is AdNetwork.Unknown -> null
}
