/*
 * Builds a telemetry header JSON holding an id, by default a random UUID, and a millisecond
 * timestamp.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.util.randomUUID
import org.json.JSONObject

fun newTelemetryHeader(
    id: String = randomUUID(),
    timestamp: Long = System.currentTimeMillis()
): JSONObject = JSONObject().apply {
    put("id", id)
    put("timestamp", timestamp)
}
