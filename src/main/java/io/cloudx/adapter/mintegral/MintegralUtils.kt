/*
 * Reads the Mintegral settings from the serverExtras Bundle and turns Mintegral error text into a
 * CloudXError. The getters return null when a key is absent. The error mapping tests the message
 * against fixed phrases in a fixed order, and the first branch that matches chooses the CloudX
 * error code.
 */
package io.cloudx.adapter.mintegral

import android.os.Bundle

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

/**
 * Extension functions to read Mintegral config keys from `serverExtras` [Bundle].
 */
internal fun Bundle.getMintegralAppId(): String? = getString("appID")

/**
 * Bundle.getString gives null when the key is missing or holds a non-String value.
 */
internal fun Bundle.getMintegralAppKey(): String? = getString("appKey")

internal fun Bundle.getMintegralPlacementId(): String? = getString("placement_id")

/**
 * load treats a null or empty result as ADAPTER_INVALID_SERVER_EXTRAS.
 */
internal fun Bundle.getMintegralAdUnitId(): String? = getString("ad_unit_id")

/**
 * Extension to convert Mintegral error messages to CloudX error types.
 */
internal fun String?.toMintegralError(): CloudXError {
    // A null message becomes this text, which matches no branch and so maps to
    // ADAPTER_INTERNAL_ERROR.
    val errorMsg = this ?: "Unknown Mintegral error"

    // Branches are tested top to bottom. contains and plain == are case-sensitive, while the
    // equals calls ignore case, so "Network Exception" still maps to ADAPTER_NO_CONNECTION.
    val errorCode = when {
        // Initialization errors
        errorMsg == "init error" || errorMsg.contains("EXCEPTION_IV_RECALLNET_INVALIDATE") -> {
            CloudXErrorCode.ADAPTER_NOT_INITIALIZED
        }
        // The "no ads available" substring already covers "no ads available can show", so either
        // text gives ADAPTER_NO_FILL.
        errorMsg.contains("no ads available can show") ||
                errorMsg.contains("no ads available") ||
                errorMsg.contains("no server ads available") ||
                errorMsg.contains("no ads source") ||
                errorMsg.contains("load no ad") ||
                errorMsg.contains("EXCEPTION_RETURN_EMPTY") -> {
            CloudXErrorCode.ADAPTER_NO_FILL
        }
        errorMsg.equals("network exception", ignoreCase = true) ||
                errorMsg.contains("Network error,I/O exception") -> {
            CloudXErrorCode.ADAPTER_NO_CONNECTION
        }
        errorMsg.equals("request parameter is null", ignoreCase = true) -> {
            CloudXErrorCode.ADAPTER_BAD_REQUEST
        }
        // "LOAD TIMEOUT" matches through ignoreCase, and any message containing EXCEPTION_TIMEOUT
        // also maps to ADAPTER_TIMEOUT.
        errorMsg.equals("load timeout", ignoreCase = true) ||
                errorMsg.contains("EXCEPTION_TIMEOUT") -> {
            CloudXErrorCode.ADAPTER_TIMEOUT
        }
        // Configuration errors
        errorMsg.contains("EXCEPTION_SIGN_ERROR") ||
                errorMsg.contains("EXCEPTION_UNIT_NOT_FOUND") ||
                errorMsg.contains("EXCEPTION_UNIT_ID_EMPTY") ||
                errorMsg.contains("EXCEPTION_UNIT_NOT_FOUND_IN_APP") ||
                errorMsg.contains("EXCEPTION_UNIT_ADTYPE_ERROR") ||
                errorMsg.contains("EXCEPTION_APP_ID_EMPTY") ||
                errorMsg.contains("EXCEPTION_APP_NOT_FOUND") ||
                errorMsg.contains("UnitId is null") -> {
            // These are checked only after the earlier branches, so a message holding both a
            // timeout and a configuration code maps to ADAPTER_TIMEOUT.
            CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        }
        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }

    // The message keeps its text with a prefix; for example, null gives "[Mintegral] Unknown
    // Mintegral error".
    return errorCode.toCloudXError("[Mintegral] $errorMsg")
}
