/*
 * Reads Unity Ads settings from a server extras Bundle and turns a UnityAdsError into a
 * CloudXError, keeping the raw Unity code in the message.
 */
package io.cloudx.adapter.unityads

import android.os.Bundle

import com.unity3d.ads.UnityAdsError

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

/**
 * Returns null when the "game_id" key is absent.
 */
internal fun Bundle.getUnityAdsGameId(): String? = getString("game_id")

internal fun Bundle.getUnityAdsPlacementId(): String? = getString("placement_id")

/**
 * Each listed Unity code maps to one CloudX code, and several Unity codes share the same one. Any
 * code not listed falls to ADAPTER_INTERNAL_ERROR.
 */
internal fun UnityAdsError.toCloudXError(): CloudXError {
    val errorCode = when (code) {
        2 -> CloudXErrorCode.ADAPTER_TIMEOUT

        52000 -> CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR
        52001 -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        52002 -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        52003 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        52004 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        52005 -> CloudXErrorCode.ADAPTER_NO_CONNECTION
        52006 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR

        52100 -> CloudXErrorCode.ADAPTER_NO_FILL
        52101 -> CloudXErrorCode.ADAPTER_NOT_INITIALIZED
        52102 -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        52103 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        52104 -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        52105 -> CloudXErrorCode.ADAPTER_NO_CONNECTION
        52106 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        52107 -> CloudXErrorCode.ADAPTER_DISPLAY_FAILED

        52200 -> CloudXErrorCode.ADAPTER_AD_EXPIRED
        52201 -> CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE
        52202 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR

        // Default
        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }

    // For example, code 52100 with message "m" gives ADAPTER_NO_FILL with the text "[Unity Ads]
    // error 52100: m". The raw code stays in the text because the mapping loses it.
    return errorCode.toCloudXError("[Unity Ads] error $code: $message")
}
