/*
 * Starts the network SDK once per process and reports the outcome as a `CXResult`. The whole
 * check-and-start sequence runs inside `withMainContext`. A process-wide flag short-circuits calls
 * made after a successful start. The app ID comes from the server extras, and a null or empty ID
 * fails with `ADAPTER_INVALID_SERVER_EXTRAS` before the SDK is touched. The SDK's success or error
 * callback then resumes the suspended call.
 */
package io.cloudx.adapter.vungle

import android.content.Context
import android.os.Bundle
import com.vungle.ads.InitializationListener
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toFailure
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withMainContext
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal object Initializer : CloudXAdapterInitializer {

    private val logger = CXLogger.forComponent("VungleAdapterInitializer")
    /**
     * Set to true only in the success callback and back to false on error. A failed start
     * therefore lets a later call try again.
     */
    private val initialized = AtomicBoolean(false)

    override suspend fun initialize(
        context: Context,
        serverExtras: Bundle,
        testMode: Boolean,
    ): CXResult<Unit> =
        withMainContext {
            if (initialized.get()) {
                logger.d("Vungle SDK already initialized")
                return@withMainContext Unit.toSuccess()
            }

            val appId = serverExtras.getVungleAppId()
            // Both null and "" are rejected. `VungleAds.init` is never called without an ID.
            if (appId.isNullOrEmpty()) {
                logger.e("Vungle app ID is null or empty")
                return@withMainContext CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toFailure("Vungle app ID is null or empty")
            }

            logger.d("Initializing Vungle SDK with app id: $appId")
            // Suspends until the SDK calls exactly one of its listener methods. No cancellation
            // handler is registered.
            suspendCancellableCoroutine { continuation ->
                VungleAds.init(
                    context.applicationContext,
                    appId,
                    object : InitializationListener {
                        override fun onSuccess() {
                            logger.d("Vungle SDK v${VungleAds.getSdkVersion()} initialized successfully")
                            // The flag is set before resuming. Any call that observes the success
                            // result already sees the SDK as initialized.
                            initialized.set(true)
                            // A second resume of the same continuation throws. That case is logged
                            // as a warning and swallowed, while cancellation is rethrown so it
                            // still propagates.
                            try {
                                continuation.resume(Unit.toSuccess())
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                logger.w("Continuation resumed more than once", e)
                            }
                        }

                        override fun onError(vungleError: VungleError) {
                            initialized.set(false)
                            logger.e("Vungle SDK failed to initialize: ${vungleError.errorMessage}")
                            continuation.resume(
                                CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toFailure(vungleError.errorMessage)
                            )
                        }
                    }
                )
            }
        }
}
