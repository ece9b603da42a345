package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.randomUUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Buffers log entries handed over by the remote log handler and posts them to the config's SDK
 * log endpoint every [sendIntervalSeconds], between [start] and [stop].
 *
 * Queue: at most [maxQueueSize] entries; when full, the oldest is dropped. A failed post drops
 * its batch (no retry).
 *
 * Wire schema: one JSON object per flush, `context` (SDK context) and `logs` (array of entries,
 * oldest first, each with `header`, `level`, `message`, optional `timestamp` and `error`).
 *
 * Its own log messages start with "[RemoteLogTelemetryTracker]", which the handler never collects, so the
 * tracker does not feed itself.
 */
internal class RemoteLogTelemetryTracker(
    private val context: TelemetrySdkContext,
    private val endpointUrl: String,
    private val api: RemoteLogTelemetryApi,
    private val maxQueueSize: Int,
    private val sendIntervalSeconds: Long,
    private val scope: CoroutineScope = ThreadUtils.createIOScope(TAG),
) {
    private val logger = CXLogger.forComponent(TAG)

    private val queue = ArrayDeque<JSONObject>()

    @Volatile
    private var sendJob: Job? = null

    /** Starts the periodic flush; a second call while running does nothing. */
    fun start() {
        if (sendJob != null) return
        sendJob = scope.launch {
            while (isActive) {
                delay(sendIntervalSeconds * 1000)
                flush()
            }
        }
    }

    /**
     * Stops the periodic flush and sends what is queued once more, so entries collected before
     * the stop are not lost.
     */
    fun stop() {
        val job = sendJob ?: return
        sendJob = null
        job.cancel()
        scope.launch { flush() }
    }

    /** Queues one log entry for the next flush. */
    fun trackLogEntry(level: String, message: String, timestamp: Long?, error: String?) {
        val entry = JSONObject().apply {
            put("header", newTelemetryHeader(randomUUID(), timestamp ?: System.currentTimeMillis()))
            put("level", level)
            put("message", message)
            timestamp?.let { put("timestamp", it) }
            error?.let { put("error", it) }
        }
        synchronized(queue) {
            // Clamped to 1 so that a zero or negative size still keeps the newest entry.
            if (queue.size >= maxQueueSize.coerceAtLeast(1)) queue.removeFirst()
            queue.addLast(entry)
        }
    }

    /** Drains the queue and posts it as one batch; an empty queue sends nothing. */
    internal suspend fun flush() {
        val entries = synchronized(queue) {
            queue.toList().also { queue.clear() }
        }
        if (entries.isEmpty()) return

        val payload = JSONObject().apply {
            put("context", context.toJson())
            put("logs", JSONArray().also { array -> entries.forEach { array.put(it) } })
        }
        when (val result = api.post(endpointUrl, payload)) {
            is CXResult.Success -> logger.d("[$TAG] Sent ${entries.size} log entries")
            is CXResult.Failure -> logger.w("[$TAG] Log entries send failed, ${entries.size} dropped: ${result.error.message}")
        }
    }

    private companion object {
        const val TAG = "RemoteLogTelemetryTracker"
    }
}
