/*
 * Serialises the outcome of one HTTP call to a JSONObject: duration is always written, every other
 * field only when non-null.
 */
package io.cloudx.sdk.internal.telemetry

import org.json.JSONObject

data class TelemetryHttp(
    val duration: Long,
    val httpCode: Int? = null,
    val requestSize: Long? = null,
    val responseSize: Long? = null,
    val errorCause: String? = null
) {

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("duration", duration)
        httpCode?.let { json.put("httpCode", it) }
        requestSize?.let { json.put("requestSize", it) }
        responseSize?.let { json.put("responseSize", it) }
        // Only null is skipped here, so an empty or blank errorCause is still written.
        errorCause?.let { json.put("errorCause", it) }
        return json
    }
}
