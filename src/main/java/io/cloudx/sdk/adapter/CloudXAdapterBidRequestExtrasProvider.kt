/*
 * Suspending provider of string key-value extras for bid requests, wrapped in CXResult.
 */
package io.cloudx.sdk.adapter

import android.content.Context
import io.cloudx.sdk.internal.util.CXResult

interface CloudXAdapterBidRequestExtrasProvider {
    suspend fun provideExtras(context: Context): CXResult<Map<String, String>>
}
