package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.util.CXResult

/**
 * Where the ad managers get their ads from; [AdLoader] runs an auction for each load.
 */
internal fun interface AdSource<out T : CXAdapterDelegate> {
    suspend fun load(): CXResult<T>
}
