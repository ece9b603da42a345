/*
 * A banner adapter delegate that also publishes its lifecycle events through a shared flow.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.CXAdapterDelegate

import kotlinx.coroutines.flow.SharedFlow

internal interface BannerAdapterDelegate : CXAdapterDelegate {
    val event: SharedFlow<BannerAdapterDelegateEvent>
}
