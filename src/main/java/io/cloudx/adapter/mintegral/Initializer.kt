/*
 * Initializes the Mintegral SDK at most once per process after a success, and records that success
 * in a process-wide flag that isMintegralSdkInitialized reads. initialize runs in the main
 * context. It returns success at once if the flag is already set; otherwise it validates the app
 * ID and app key from the extras. It then suspends until the SDK's init callback arrives and maps
 * that callback to a CXResult. A failure clears the flag, so a later call tries again.
 */
package io.cloudx.adapter.mintegral

import android.content.Context
import android.os.Bundle
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.SDKInitStatusListener
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withMainContext
import io.cloudx.sdk.toFailure
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Set only in onInitSuccess and cleared in onInitFail; this is the only state that initialize and
 * isMintegralSdkInitialized share.
 */
private val initialized = AtomicBoolean(false)

/**
 * True once the Mintegral SDK has reported a successful init. The bid token and every ad load
 * are refused before that.
 */
internal fun isMintegralSdkInitialized(): Boolean = initialized.get()

/**
 * Initializes the Mintegral SDK with the bidder's app ID and app key, at most once per process
 * after a success.
 */
internal object Initializer : CloudXAdapterInitializer {

    private val logger = CXLogger.forComponent("MintegralAdapterInitializer")

    override suspend fun initialize(
        context: Context,
        serverExtras: Bundle,
        testMode: Boolean,
    ): CXResult<Unit> =
        withMainContext {
            // A repeat call after a success returns without reading the extras or calling the SDK,
            // so different extras passed later have no effect.
            if (initialized.get()) {
                logger.d("Mintegral SDK already initialized")
                return@withMainContext Unit.toSuccess()
            }

            val appId = serverExtras.getMintegralAppId()
            val appKey = serverExtras.getMintegralAppKey()
            // Both are required; either missing fails with invalid server extras without calling
            // the SDK.
            if (appId.isNullOrEmpty()) {
                logger.e("Mintegral app ID is null or empty")
                return@withMainContext CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toFailure("Mintegral app ID is null or empty")
            }
            if (appKey.isNullOrEmpty()) {
                logger.e("Mintegral app key is null or empty")
                return@withMainContext CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toFailure("Mintegral app key is null or empty")
            }

            logger.d("Initializing Mintegral SDK with app id: $appId")
            val sdk = MBridgeSDKFactory.getMBridgeSDK()
            // The map is built only from the two strings checked above. The SDK is handed the
            // application context, so an Activity passed as context is never what it receives.
            val configuration = sdk.getMBConfigurationMap(appId, appKey)
            // Suspends until the SDK reports back. Cancelling the caller does not stop the SDK's
            // own initialization.
            suspendCancellableCoroutine { continuation ->
                sdk.init(
                    configuration,
                    context.applicationContext,
                    object : SDKInitStatusListener {
                        override fun onInitSuccess() {
                            logger.d("Mintegral SDK v$MintegralSdkVersion initialized successfully")
                            initialized.set(true)
                            resumeOnce(Unit.toSuccess())
                        }

                        override fun onInitFail(errorMsg: String?) {
                            logger.e("Mintegral SDK failed to initialize: $errorMsg")
                            // Clearing the flag here means the next initialize call starts a fresh
                            // attempt instead of returning early.
                            initialized.set(false)
                            // A null errorMsg still yields text, for example "[Mintegral] null".
                            resumeOnce(CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toFailure("[Mintegral] $errorMsg"))
                        }

                        // If the SDK reports more than once, the second resume of the same
                        // continuation throws. That exception is logged and dropped, while a
                        // CancellationException is still rethrown to the caller.
                        private fun resumeOnce(result: CXResult<Unit>) {
                            try {
                                continuation.resume(result)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                logger.w("Continuation resumed more than once", e)
                            }
                        }
                    }
                )
            }
        }
}
