/*
 * A closed set of banner lifecycle events: load, show, impression, click and hide as singletons,
 * plus an error that carries its CloudXError.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.CloudXError

internal sealed class BannerAdapterDelegateEvent {
    object Load : BannerAdapterDelegateEvent()
    object Show : BannerAdapterDelegateEvent()
    object Impression : BannerAdapterDelegateEvent()
    object Click : BannerAdapterDelegateEvent()
    object Hide : BannerAdapterDelegateEvent()
    data class Error(val error: CloudXError) : BannerAdapterDelegateEvent()
}
