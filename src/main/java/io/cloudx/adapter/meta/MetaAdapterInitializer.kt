package io.cloudx.adapter.meta

import android.content.Context
import android.os.Bundle

import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withMainContext
import io.cloudx.sdk.toFailure

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

private var isInitialized = false

private fun getMediationServiceIdentifier(): String {
	// The version part matches the factories' sdkVersion.
	return "CLOUDX_$AdapterVersion:$MetaSdkVersion"
}

/**
 * One flag switches both settings together.
 */
private fun enableMetaAudienceNetworkTestMode(enable: Boolean) {
	// Set to true to enable test mode.
	AdSettings.setTestMode(enable)
	// Set to true to show an alert dialog if test mode enabled but there is no test ID.
	AdSettings.setDebugBuild(enable)
}

/**
 * Initialises the Audience Network SDK once per process, naming CloudX as the mediation service
 * and passing the bidder's "placementIds" from the init data, if any. Test mode follows every call;
 * the flag is set only on success, so a failed initialisation is tried again at the next call.
 */
internal object Initializer : CloudXAdapterInitializer {

	private val logger = CXLogger.forComponent("MetaAdapterInitializer")

	override suspend fun initialize(
		context: Context,
		serverExtras: Bundle,
		testMode: Boolean,
	): CXResult<Unit> = withMainContext {
		enableMetaAudienceNetworkTestMode(testMode)

		if (isInitialized) {
			logger.d("Meta Audience Network SDK already initialized")
			return@withMainContext Unit.toSuccess()
		}

		val placementIds = getMetaPlacementIds(serverExtras)
		logger.d("Initializing Meta Audience Network SDK with placements: $placementIds (test mode: $testMode)")

		suspendCancellableCoroutine { continuation ->
			AudienceNetworkAds.buildInitSettings(context.applicationContext)
				.withMediationService(getMediationServiceIdentifier())
				.withPlacementIds(placementIds)
				.withInitListener { result ->
					if (result.isSuccess) {
						logger.d("Meta Audience Network SDK initialized: ${result.message}")
						isInitialized = true
						continuation.resume(Unit.toSuccess())
					} else {
						logger.e("Meta Audience Network SDK failed to initialize: ${result.message}")
						continuation.resume(
							CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toFailure("[Meta] ${result.message}")
						)
					}
				}
				.initialize()
		}
	}
}
