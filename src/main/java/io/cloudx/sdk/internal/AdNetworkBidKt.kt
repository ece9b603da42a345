package io.cloudx.sdk.internal

/**
 * The name a network goes by on the wire: in config requests (`adapters[].network`), bid requests
 * (`imp.ext.bidders`) and bid responses (`seatbid.seat`).
 */
internal fun AdNetwork.toBidRequestString(): String = when (this) {
    AdNetwork.Meta -> "meta"
    AdNetwork.InMobi -> "inmobi"
    AdNetwork.Vungle -> "vungle"
    AdNetwork.UnityAds -> "unityads"
    AdNetwork.Mintegral -> "mintegral"
    AdNetwork.CloudX -> "cloudx"
    is AdNetwork.Unknown -> name
}

/**
 * The network for a wire name (case-insensitive); a name no known network uses gives
 * [AdNetwork.Unknown].
 */
internal fun String.toAdNetwork(): AdNetwork =
    AdNetwork.entries.firstOrNull { it.toBidRequestString().equals(this, ignoreCase = true) }
        ?: AdNetwork.Unknown(this)
