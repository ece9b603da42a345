package io.cloudx.adapter.vungle

import android.os.Bundle

import com.vungle.ads.VungleError

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

/**
 * The Vungle app ID from the bidder's init data; null when the key is absent.
 */
internal fun Bundle.getVungleAppId(): String? = getString("app_id")

/**
 * The Vungle placement ID from the bid's adapter extras; null when the key is absent. load()
 * treats null and empty alike as invalid server extras.
 */
internal fun getVunglePlacementId(serverExtras: Bundle): String? = serverExtras.getString("placement_id")

/**
 * Several Vungle codes share one CloudX code. A code with no mapping of its own becomes
 * ADAPTER_DISPLAY_FAILED when [isShowError] (the ad failed to play) and ADAPTER_INTERNAL_ERROR
 * otherwise (the ad failed to load).
 */
internal fun VungleError.convertToCloudXError(isShowError: Boolean = false): CloudXError {
    val errorCode = when (code) {
        VungleError.SDK_NOT_INITIALIZED -> CloudXErrorCode.ADAPTER_NOT_INITIALIZED

        VungleError.INVALID_APP_ID,
        VungleError.INVALID_PLACEMENT_ID,
        VungleError.PLACEMENT_AD_TYPE_MISMATCH -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION

        VungleError.INVALID_BID_PAYLOAD -> CloudXErrorCode.ADAPTER_BAD_REQUEST

        VungleError.NO_SERVE,
        VungleError.PLACEMENT_SLEEP -> CloudXErrorCode.ADAPTER_NO_FILL

        VungleError.AD_RESPONSE_TIMED_OUT -> CloudXErrorCode.ADAPTER_TIMEOUT

        VungleError.NETWORK_ERROR,
        VungleError.NETWORK_UNREACHABLE -> CloudXErrorCode.ADAPTER_NO_CONNECTION

        VungleError.API_FAILED_STATUS_CODE -> CloudXErrorCode.ADAPTER_SERVER_ERROR

        // The ad is busy or spent, so this load or play came at the wrong time.
        VungleError.AD_CONSUMED,
        VungleError.AD_IS_LOADING,
        VungleError.AD_ALREADY_LOADED,
        VungleError.AD_IS_PLAYING,
        VungleError.AD_ALREADY_FAILED -> CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE

        VungleError.AD_NOT_LOADED -> CloudXErrorCode.ADAPTER_AD_NOT_READY

        VungleError.AD_EXPIRED -> CloudXErrorCode.ADAPTER_AD_EXPIRED

        else -> if (isShowError) CloudXErrorCode.ADAPTER_DISPLAY_FAILED else CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }

    // The raw code is kept in the text, for example "[Vungle] error 10001: No ads available".
    return errorCode.toCloudXError("[Vungle] error $code: $errorMessage")
}
