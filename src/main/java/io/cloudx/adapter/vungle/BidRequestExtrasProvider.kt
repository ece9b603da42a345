/*
 * Turns the network SDK's callback-based bidding-token request into a suspending call. On success
 * the token goes into the bid request as a single-entry map under the key "bid_token". An error
 * message from the SDK becomes an `ADAPTER_INTERNAL_ERROR` failure. The caller suspends until
 * exactly one of the two callbacks fires or the coroutine is cancelled.
 */
package io.cloudx.adapter.vungle

import android.content.Context
import com.vungle.ads.BidTokenCallback
import com.vungle.ads.VungleAds
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.CXResult
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider {
    private val logger = CXLogger.forComponent("VungleBidRequestExtrasProvider")

    override suspend fun provideExtras(context: Context): CXResult<Map<String, String>> =
        suspendCancellableCoroutine { continuation ->
            VungleAds.getBiddingToken(context, object : BidTokenCallback {
                override fun onBidTokenCollected(bidToken: String) {
                    logger.d("Bid token collected successfully")
                    // The `isActive` check drops a token that arrives after the caller was
                    // cancelled. This avoids resuming a continuation that has already completed.
                    if (continuation.isActive) {
                        continuation.resume(CXResult.Success(mapOf("bid_token" to bidToken)))
                    }
                }

                // The error text is kept in both the log and the failure message, so the SDK's
                // reason reaches the caller.
                override fun onBidTokenError(errorMessage: String) {
                    logger.e("Bid token collection failed: $errorMessage")
                    if (continuation.isActive) {
                        continuation.resume(
                            CXResult.Failure(
                                CloudXErrorCode.ADAPTER_INTERNAL_ERROR
                                    .toCloudXError("Vungle bid token error: $errorMessage")
                            )
                        )
                    }
                }
            })

            // Cancellation only logs here. The `isActive` checks in both callbacks are what stop a
            // late result from being delivered.
            continuation.invokeOnCancellation {
                logger.d("Bid token collection cancelled")
            }
        }
}
