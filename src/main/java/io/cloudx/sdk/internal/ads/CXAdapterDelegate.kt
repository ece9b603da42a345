/*
 * A suspending load that returns a Boolean, joined with the inherited error, destroy and ad
 * contracts.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXDestroyable

internal interface CXAdapterDelegate : LastErrorEvent, CloudXDestroyable, CloudXAd {
    suspend fun load(): Boolean
}
