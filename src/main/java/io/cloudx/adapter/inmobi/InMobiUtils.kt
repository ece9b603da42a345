/*
 * Helpers used by the InMobi adapter that read placement and account settings from server-extras
 * Bundles and build the partner extras map attached to an ad. They also translate InMobi failure
 * statuses into CloudX errors. Each Bundle getter returns null when its key is absent, so callers
 * such as load must check the parsed placement ID before use.
 */
package io.cloudx.adapter.inmobi

import android.os.Bundle

import com.inmobi.ads.InMobiAdRequestStatus

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

/**
 * Returns one or two entries: "tp" only when Initializer.partnerName is non-null and non-empty,
 * and "tp-ver" in every case, set to AdapterVersion; a null name yields just {tp-ver=3.0.0}.
 */
internal fun getInMobiExtras(): Map<String, String> = buildMap {
    Initializer.partnerName?.takeIf { it.isNotEmpty() }?.let {
        put("tp", it)
    }
    put("tp-ver", AdapterVersion)
}

internal fun Bundle.getInMobiAccountId() = getString("accountId")
internal fun Bundle.getInMobiPartnerName() = getString("tp")
internal fun Bundle.getInMobiPlacementIds() = getStringArray("placementIds")?.toList()

/**
 * Non-numeric or missing text maps to null rather than throwing, because toLongOrNull is used;
 * range checks such as rejecting zero are left to the caller.
 */
internal fun Bundle.getInMobiPlacementId() = getString("placement_id")?.toLongOrNull()

/**
 * Groups InMobi status codes into CloudX error codes: NO_ERROR and any status not listed fall back
 * to ADAPTER_INTERNAL_ERROR, and load-state conflicts such as REPETITIVE_LOAD map to
 * ADAPTER_INVALID_LOAD_STATE.
 */
internal fun InMobiAdRequestStatus.convertToCloudXError(): CloudXError {
    val errorCode = when (statusCode) {
        InMobiAdRequestStatus.StatusCode.NO_ERROR -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        InMobiAdRequestStatus.StatusCode.NETWORK_UNREACHABLE -> CloudXErrorCode.ADAPTER_NO_CONNECTION
        InMobiAdRequestStatus.StatusCode.NO_FILL -> CloudXErrorCode.ADAPTER_NO_FILL
        InMobiAdRequestStatus.StatusCode.REQUEST_INVALID -> CloudXErrorCode.ADAPTER_BAD_REQUEST
        InMobiAdRequestStatus.StatusCode.REQUEST_TIMED_OUT -> CloudXErrorCode.ADAPTER_TIMEOUT
        InMobiAdRequestStatus.StatusCode.INTERNAL_ERROR,
        InMobiAdRequestStatus.StatusCode.GDPR_COMPLIANCE_ENFORCED,
        InMobiAdRequestStatus.StatusCode.GET_SIGNALS_CALLED_WHILE_LOADING,
        InMobiAdRequestStatus.StatusCode.CALLED_FROM_WRONG_THREAD,
        InMobiAdRequestStatus.StatusCode.LOW_MEMORY,
        InMobiAdRequestStatus.StatusCode.MISSING_REQUIRED_DEPENDENCIES,
        InMobiAdRequestStatus.StatusCode.INVALID_RESPONSE_IN_LOAD -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        InMobiAdRequestStatus.StatusCode.SERVER_ERROR -> CloudXErrorCode.ADAPTER_SERVER_ERROR
        InMobiAdRequestStatus.StatusCode.AD_ACTIVE,
        InMobiAdRequestStatus.StatusCode.EARLY_REFRESH_REQUEST,
        InMobiAdRequestStatus.StatusCode.REPETITIVE_LOAD,
        InMobiAdRequestStatus.StatusCode.LOAD_WITH_RESPONSE_CALLED_WHILE_LOADING,
        InMobiAdRequestStatus.StatusCode.REQUEST_PENDING -> CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE
        InMobiAdRequestStatus.StatusCode.AD_NO_LONGER_AVAILABLE -> CloudXErrorCode.ADAPTER_AD_EXPIRED
        InMobiAdRequestStatus.StatusCode.MONETIZATION_DISABLED,
        InMobiAdRequestStatus.StatusCode.CONFIGURATION_ERROR -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }

    // The message keeps the raw InMobi status code and text, so the specific cause is still
    // visible after the coarser mapping.
    return errorCode.toCloudXError("[InMobi] code=${statusCode}, message=${message}")
}
