package io.cloudx.sdk

import io.cloudx.sdk.internal.util.CXResult
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.TimeoutException

/**
 * An error the SDK reports to the app and its listeners: a [code] and an optional detail message.
 */
class CloudXError(
    val code: CloudXErrorCode,
    message: String? = null,
    cause: Throwable? = null
) : Exception(message ?: code.description, cause) {

    /** The code, its number and the message, for logs. */
    val formattedMessage: String get() = "${code.name}(${code.code}): $message"

    override fun toString(): String = "CloudXError($formattedMessage)"
}

/**
 * Error codes, grouped by the hundreds: 1xx initialisation, 2xx network, 3xx ads, 6xx adapters.
 */
enum class CloudXErrorCode(val code: Int, val description: String) {
    NOT_INITIALIZED(100, "SDK not initialized"),
    SDK_DISABLED(101, "SDK disabled by the server"),
    INTERNAL_ERROR(102, "Internal error"),

    NETWORK_ERROR(200, "Network error"),
    NETWORK_TIMEOUT(201, "Network timeout"),
    NETWORK_INVALID_RESPONSE(202, "Invalid server response"),
    NETWORK_SERVER_ERROR(203, "Server error"),
    NETWORK_CLIENT_ERROR(204, "Client error"),
    NETWORK_TOO_MANY_REQUESTS(205, "Too many requests"),

    NO_FILL(300, "No fill"),
    INVALID_AD_UNIT(301, "Ad unit missing from the config or of another format"),

    ADAPTER_NOT_INITIALIZED(600, "Adapter not initialized"),
    ADAPTER_INITIALIZATION_ERROR(601, "Adapter initialization error"),
    ADAPTER_INVALID_SERVER_EXTRAS(602, "Invalid adapter server extras"),
    ADAPTER_INVALID_CONFIGURATION(603, "Invalid adapter configuration"),
    ADAPTER_INVALID_LOAD_STATE(604, "Invalid adapter load state"),
    ADAPTER_NO_FILL(605, "Adapter no fill"),
    ADAPTER_TIMEOUT(606, "Adapter timeout"),
    ADAPTER_NO_CONNECTION(607, "Adapter has no connection"),
    ADAPTER_SERVER_ERROR(608, "Adapter server error"),
    ADAPTER_BAD_REQUEST(609, "Adapter bad request"),
    ADAPTER_AD_NOT_READY(610, "Adapter ad not ready"),
    ADAPTER_AD_EXPIRED(611, "Adapter ad expired"),
    ADAPTER_DISPLAY_FAILED(612, "Adapter display failed"),
    ADAPTER_INTERNAL_ERROR(613, "Adapter internal error");
}

fun CloudXErrorCode.toCloudXError(message: String? = null, cause: Throwable? = null): CloudXError =
    CloudXError(this, message, cause)

fun <T> CloudXErrorCode.toFailure(message: String? = null, cause: Throwable? = null): CXResult<T> =
    CXResult.Failure(toCloudXError(message, cause))

/**
 * Maps an exception to an error: a CloudXError stays as it is, timeouts and I/O failures become network
 * errors, anything else an internal error.
 */
fun Throwable.toCloudXError(): CloudXError = when (this) {
    is CloudXError -> this
    is InterruptedIOException, is TimeoutException -> CloudXError(CloudXErrorCode.NETWORK_TIMEOUT, message, this)
    is IOException -> CloudXError(CloudXErrorCode.NETWORK_ERROR, message, this)
    else -> CloudXError(CloudXErrorCode.INTERNAL_ERROR, message ?: javaClass.simpleName, this)
}

/**
 * True for client errors that sending the same request again cannot fix (4xx other than 429).
 */
fun isNonRetryableClientError(code: CloudXErrorCode): Boolean =
    code == CloudXErrorCode.NETWORK_CLIENT_ERROR
