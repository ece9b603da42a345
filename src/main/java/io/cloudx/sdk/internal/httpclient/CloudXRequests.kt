package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.toFailure
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.Response

/** Content type of every JSON body the SDK posts. */
val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()

/**
 * Adds `Authorization: Bearer <appKey>`, the way CloudX endpoints identify the app.
 */
fun Request.Builder.withBearerAuth(appKey: String): Request.Builder =
    header("Authorization", "Bearer $appKey")

/**
 * Header a CloudX server sets on a 204 answer to say why there is no content.
 * [CLOUDX_STATUS_ADS_DISABLED] means the SDK is switched off for this app (traffic control at 0%).
 */
const val CLOUDX_STATUS_HEADER = "X-CloudX-Status"
const val CLOUDX_STATUS_ADS_DISABLED = "ADS_DISABLED"

/**
 * Handles a CloudX 204 (No Content) answer, given the response and its (empty) body:
 * - [CLOUDX_STATUS_HEADER] equal to [CLOUDX_STATUS_ADS_DISABLED] → [CloudXErrorCode.SDK_DISABLED];
 * - any other 204 → [CloudXErrorCode.NO_FILL] (the server had nothing to return).
 * The result is a failure of any type, so callers use it whatever their success type.
 */
internal fun standardCloudXNoContentHandler(): (Response, String) -> CXResult<Nothing> = { response, _ ->
    if (response.header(CLOUDX_STATUS_HEADER).equals(CLOUDX_STATUS_ADS_DISABLED, ignoreCase = true)) {
        CloudXErrorCode.SDK_DISABLED.toFailure("Server answered ${response.code} $CLOUDX_STATUS_ADS_DISABLED")
    } else {
        CloudXErrorCode.NO_FILL.toFailure("No content (HTTP ${response.code})")
    }
}
