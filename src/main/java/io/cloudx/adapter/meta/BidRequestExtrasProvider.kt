/*
 * Supplies the Meta bidder token as a bid request extra, read on the IO dispatcher; a null token
 * becomes an internal-error failure rather than an empty map.
 */
package io.cloudx.adapter.meta

import android.content.Context

import com.facebook.ads.BidderTokenProvider

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.toCloudXError

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider {
	override suspend fun provideExtras(context: Context): CXResult<Map<String, String>> {
		return withContext(Dispatchers.IO) {
			val bidderToken: String? = BidderTokenProvider.getBidderToken(context)
			if (bidderToken != null) {
				// On success the map holds exactly one entry, keyed "bidder_token".
				CXResult.Success(mapOf("bidder_token" to bidderToken))
			} else {
				CXResult.Failure(
					CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
						"Meta bidder token is null"
					)
				)
			}
		}
	}
}
