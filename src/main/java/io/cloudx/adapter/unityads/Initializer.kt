/*
 * Initializes the Unity Ads SDK from the game id in the server extras and turns the SDK's listener
 * callback into a suspending result. initialize runs on the main context and returns success at
 * once if an earlier attempt has succeeded. Otherwise it validates the game id, builds a
 * configuration with test mode and mediation info, and suspends until onInitializationComplete
 * reports success or an error. The shared initialized flag records the outcome so that later calls
 * can skip the work.
 */
package io.cloudx.adapter.unityads

import android.content.Context
import android.os.Bundle

import com.unity3d.ads.InitializationConfiguration
import com.unity3d.ads.InitializationListener
import com.unity3d.ads.MediationInfo
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsError

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toFailure
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withMainContext

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.suspendCancellableCoroutine

import kotlin.coroutines.resume

object Initializer : CloudXAdapterInitializer {

    private val logger = CXLogger.forComponent("UnityAdsAdapterInitializer")
    /**
     * Set to true only in the success callback and reset to false on error, so after a failed
     * attempt the next initialize call tries again.
     */
    private val initialized = AtomicBoolean(false)

    override suspend fun initialize(context: Context, serverExtras: Bundle, testMode: Boolean): CXResult<Unit> {
        return withMainContext {
            if (initialized.get()) {
                logger.d("Unity Ads SDK already initialized")
                return@withMainContext Unit.toSuccess()
            }

            // A null or empty game id ends the call with ADAPTER_INVALID_SERVER_EXTRAS before the
            // SDK is touched.
            val gameId = serverExtras.getUnityAdsGameId()

            if (gameId.isNullOrEmpty()) {
                logger.e("Unity Ads game ID is null or empty")
                return@withMainContext CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toFailure(
                    "Unity Ads game ID is null or empty"
                )
            }

            logger.d("Initializing Unity Ads SDK with game id: $gameId")

            // Create MediationInfo
            val mediationInfo = MediationInfo("cloudx", AdapterVersion, AdapterVersion)

            // Create InitializationConfiguration
            val config = InitializationConfiguration.Builder(gameId)
                .withTestMode(testMode)
                .withMediationInfo(mediationInfo)
                .build()

            // If the caller is cancelled, UnityAds.initialize keeps running, and its listener
            // still updates the initialized flag.
            suspendCancellableCoroutine { continuation ->
                UnityAds.initialize(
                    config,
                    object : InitializationListener {
                        override fun onInitializationComplete(error: UnityAdsError?) {
                            if (error == null) {
                                val version = UnityAds.getVersion()
                                logger.d("Unity Ads SDK v$version initialized successfully")
                                initialized.set(true)
                                // A second resume throws IllegalStateException, which is logged
                                // here instead of escaping the SDK callback. CancellationException
                                // is rethrown unchanged.
                                try {
                                    continuation.resume(Unit.toSuccess())
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    logger.w("Continuation resumed more than once", e)
                                }
                            } else {
                                // The SDK error's message becomes the text of the
                                // ADAPTER_INITIALIZATION_ERROR failure.
                                val message = error.message
                                logger.e("Unity Ads SDK failed to initialize: $message")
                                initialized.set(false)
                                try {
                                    continuation.resume(
                                        CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toFailure(message)
                                    )
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    logger.w("Continuation resumed more than once", e)
                                }
                            }
                        }
                    }
                )
            }
        }
    }
}
