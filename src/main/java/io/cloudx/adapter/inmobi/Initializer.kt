/*
 * Initializes the InMobi SDK on the main thread and reports the outcome as a CXResult. Each call
 * stores the partner name from the server extras. It returns success at once if the SDK is already
 * initialized and fails if the account ID is missing. Otherwise it suspends until InMobi's init
 * callback resumes it with success or an initialization error.
 */
package io.cloudx.adapter.inmobi

import android.content.Context
import android.os.Bundle
import com.inmobi.sdk.InMobiSdk
import com.inmobi.sdk.SdkInitializationListener
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withMainContext
import io.cloudx.sdk.toFailure
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal object Initializer : CloudXAdapterInitializer {

    internal val logger = CXLogger.forComponent("InMobiAdapterInitializer")

    /**
     * Marked volatile so that the write made inside the main-thread block is visible to readers on
     * other threads. Only this object can set it.
     */
    @Volatile
    var partnerName: String? = null
        private set

    override suspend fun initialize(
        context: Context,
        serverExtras: Bundle,
        testMode: Boolean,
    ): CXResult<Unit> {
        return withMainContext {

            // This runs before the already-initialized check, so a repeated call still refreshes
            // the partner name even when init is skipped.
            partnerName = serverExtras.getInMobiPartnerName()

            if (InMobiSdk.isSDKInitialized()) {
                logger.d("InMobi SDK already initialized")
                Unit.toSuccess()
            } else {
                val accountId = serverExtras.getInMobiAccountId()
                // An empty string counts the same as a missing ID. The early return makes no
                // InMobi call and reports ADAPTER_INVALID_SERVER_EXTRAS.
                if (accountId.isNullOrEmpty()) {
                    logger.e("InMobi account ID is null or empty")
                    return@withMainContext CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toFailure(
                        "InMobi account ID is null or empty"
                    )
                }

                val placementIds = serverExtras.getInMobiPlacementIds()

                logger.d("Initializing InMobi SDK with account id: $accountId")
                logger.d("Partner name (tp): ${partnerName ?: "nil"}")
                logger.d("Placement IDs: ${placementIds ?: "nil"}")

                InMobiSdk.setLogLevel(
                    if (testMode) InMobiSdk.LogLevel.DEBUG else InMobiSdk.LogLevel.ERROR
                )

                // Turns the callback-based init into this suspend call. The value passed to resume
                // becomes the result of initialize.
                suspendCancellableCoroutine { continuation ->
                    InMobiSdk.init(
                        context.applicationContext,
                        accountId,
                        null,
                        object : SdkInitializationListener {
                            override fun onInitializationComplete(error: Error?) {
                                if (error == null) {
                                    logger.d("InMobi SDK v${InMobiSdk.getVersion()} initialized successfully")
                                    // The callback can still arrive after the caller has
                                    // cancelled. The isActive check then skips the resume instead
                                    // of resuming a finished continuation.
                                    if (continuation.isActive) {
                                        continuation.resume(Unit.toSuccess())
                                    }
                                } else {
                                    logger.e("InMobi SDK failed to initialize: ${error.message}")
                                    if (continuation.isActive) {
                                        continuation.resume(
                                            CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toFailure(error.message)
                                        )
                                    }
                                }
                            }
                        },
                    )
                }
            }
        }
    }
}
