package io.cloudx.sdk.internal.telemetry

import org.json.JSONObject

/**
 * A telemetry event whose delivery failed, kept on disk (one JSON line each) until
 * [EventTelemetryTracker.retryPendingEvents] sends it again.
 *
 * @property endpointUrl The endpoint the event was meant for.
 * @property event The exact payload that was posted, as a JSON string.
 */
internal data class PendingTelemetryEvent(
    val endpointUrl: String,
    val event: String,
) {
    /** JSONObject escapes line breaks, so the line never splits. */
    fun toJsonLine(): String = JSONObject().apply {
        put(KEY_ENDPOINT_URL, endpointUrl)
        put(KEY_EVENT, event)
    }.toString()

    companion object {
        private const val KEY_ENDPOINT_URL = "endpointUrl"
        private const val KEY_EVENT = "event"

        /** Throws on a corrupt line; the store skips such lines. */
        fun fromJsonLine(line: String): PendingTelemetryEvent {
            val json = JSONObject(line)
            return PendingTelemetryEvent(
                endpointUrl = json.getString(KEY_ENDPOINT_URL),
                event = json.getString(KEY_EVENT),
            )
        }
    }
}
