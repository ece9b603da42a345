package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXError
import org.json.JSONObject

/**
 * An error as telemetry metrics carry it: the [CloudXError] code number, its name and message.
 */
internal data class TelemetryError(
    val code: Int,
    val name: String,
    val message: String? = null,
) {
    /** A null or blank message is left out. */
    fun toJson(): JSONObject = JSONObject().apply {
        put("code", code)
        put("name", name)
        message?.takeIf { it.isNotBlank() }?.let { put("message", it) }
    }
}

internal fun CloudXError.toTelemetryError(): TelemetryError =
    TelemetryError(code = code.code, name = code.name, message = message)
