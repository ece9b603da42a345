/*
 * Supplies the Mintegral bid token as an extra for CloudX bid requests. It first checks that
 * Mintegral is initialized, then reads the buyer UID on the main thread. Every outcome is returned
 * as a CXResult, so callers get a Success or a Failure rather than an exception.
 */
package io.cloudx.adapter.mintegral

import android.content.Context
import com.mbridge.msdk.mbbid.out.BidManager
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.withMainContext
import io.cloudx.sdk.toCloudXError

internal object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider {

    private val logger = CXLogger.forComponent("MintegralBidRequestExtrasProvider")

    override suspend fun provideExtras(context: Context): CXResult<Map<String, String>> {
        // Returns ADAPTER_NOT_INITIALIZED before touching BidManager, so the token is only read
        // once Mintegral has started.
        if (!isMintegralSdkInitialized()) {
            logger.e("Mintegral SDK not initialized, cannot get bid token")
            return CXResult.Failure(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    message = "Mintegral SDK not initialized"
                )
            )
        }

        // The Mintegral bid token is read on the main thread.
        return withMainContext {
            try {
                // Passing the application context keeps an Activity from being handed to the
                // Mintegral SDK.
                val bidToken = BidManager.getBuyerUid(context.applicationContext)

                // A null token and an empty token are both treated as failures, so a Success never
                // carries a blank bid_token.
                if (bidToken.isNullOrEmpty()) {
                    logger.w("Mintegral bid token is null or empty")
                    CXResult.Failure(
                        CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                            message = "Mintegral bid token is null or empty"
                        )
                    )
                } else {
                    logger.d("Bid token collected successfully")
                    // A successful result is a map with the single key bid_token.
                    CXResult.Success(mapOf("bid_token" to bidToken))
                }

            } catch (e: Exception) {
                // Any exception thrown while reading the token becomes ADAPTER_INTERNAL_ERROR with
                // the exception attached as its cause.
                logger.e("Failed to get Mintegral buyer UID", e)
                CXResult.Failure(
                    CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                        message = "Failed to get Mintegral buyer UID",
                        cause = e
                    )
                )
            }
        }
    }
}
