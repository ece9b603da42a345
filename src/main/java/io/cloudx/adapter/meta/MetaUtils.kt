package io.cloudx.adapter.meta

import android.os.Bundle

import com.facebook.ads.AdError

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

/**
 * The Meta placement ID of a bid, from its adapter extras; null when absent.
 */
internal fun getMetaPlacementId(serverExtras: Bundle): String? = serverExtras.getString("placement_id")

/**
 * The placement IDs in the bidder's init data; empty when absent.
 */
internal fun getMetaPlacementIds(serverExtras: Bundle): List<String> =
	serverExtras.getStringArray("placementIds")?.toList().orEmpty()

/**
 * Maps a Meta error to a CloudX error, keeping Meta's code and message in the text, for example
 * "[Meta] error 1001: No fill". A null error, or a code not listed, is an internal error.
 */
internal fun toCloudXError(adError: AdError?): CloudXError {
	val errorCode = when (adError?.errorCode) {
		AdError.NETWORK_ERROR_CODE -> CloudXErrorCode.ADAPTER_NO_CONNECTION
		AdError.NO_FILL_ERROR_CODE -> CloudXErrorCode.ADAPTER_NO_FILL
		// Meta refused a load that came too soon after the previous one for this placement.
		AdError.LOAD_TOO_FREQUENTLY_ERROR_CODE -> CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE
		AdError.SERVER_ERROR_CODE -> CloudXErrorCode.ADAPTER_SERVER_ERROR
		AdError.INTERSTITIAL_AD_TIMEOUT -> CloudXErrorCode.ADAPTER_TIMEOUT
		else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
	}
	val detail = adError?.let { "error ${it.errorCode}: ${it.errorMessage}" } ?: "unknown error"
	return errorCode.toCloudXError("[Meta] $detail")
}

/**
 * An adapter-side failure (bad extras, an ad not ready) as a CloudX error with [customMessage] in
 * place of the code's own description.
 */
internal fun toCloudXError(error: CloudXErrorCode, customMessage: String): CloudXError =
	error.toCloudXError(customMessage)
