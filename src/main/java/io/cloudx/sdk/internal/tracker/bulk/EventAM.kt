package io.cloudx.sdk.internal.tracker.bulk

import io.cloudx.sdk.internal.util.randomUUID
import io.cloudx.sdk.internal.util.utcNowEpochMillis
import org.json.JSONObject

/**
 * One event posted to the tracking endpoint, alone or in a bulk batch.
 *
 * @property eventName What happened, e.g. "impression" or a metric name.
 * @property payload The event's JSON object as a string (see [io.cloudx.sdk.internal.tracker.PayloadBuilder]).
 * @property eventTime When it happened, epoch milliseconds.
 * @property eventId Unique id, so the server can drop a copy sent twice.
 */
internal data class EventAM(
    val eventName: String,
    val accountId: String,
    val payload: String,
    val eventTime: Long = utcNowEpochMillis(),
    val eventId: String = randomUUID(),
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put(KEY_EVENT_ID, eventId)
        put(KEY_EVENT_NAME, eventName)
        put(KEY_ACCOUNT_ID, accountId)
        put(KEY_EVENT_TIME, eventTime)
        put(KEY_PAYLOAD, JSONObject(payload))
    }

    /** One line of the pending store; JSONObject escapes line breaks. */
    fun toJsonLine(): String = toJson().toString()

    companion object {
        private const val KEY_EVENT_ID = "eventId"
        private const val KEY_EVENT_NAME = "eventName"
        private const val KEY_ACCOUNT_ID = "accountId"
        private const val KEY_EVENT_TIME = "eventTime"
        private const val KEY_PAYLOAD = "payload"

        /** Throws on a corrupt line; the store skips such lines. */
        fun fromJsonLine(line: String): EventAM {
            val json = JSONObject(line)
            return EventAM(
                eventName = json.getString(KEY_EVENT_NAME),
                accountId = json.getString(KEY_ACCOUNT_ID),
                payload = json.getJSONObject(KEY_PAYLOAD).toString(),
                eventTime = json.getLong(KEY_EVENT_TIME),
                eventId = json.getString(KEY_EVENT_ID),
            )
        }
    }
}
