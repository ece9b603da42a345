package io.cloudx.sdk.internal.remotelog

import io.cloudx.sdk.internal.CXLogHandler
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXLogger.LogEntry
import io.cloudx.sdk.internal.telemetry.RemoteLogTelemetryTracker
import io.cloudx.sdk.internal.util.ThreadUtils
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Captures logs from CXLogger and passes them to the tracker.
 * Applies filtering, entry count limits, and duration limits.
 *
 * Logs from RemoteLogTelemetryTracker are excluded to avoid loops.
 */
internal class RemoteLogHandler(
    private val config: RemoteLogConfig,
    private val remoteLogTracker: RemoteLogTelemetryTracker,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("RemoteLogHandler")
) : CXLogHandler {
    private val logger = CXLogger.forComponent("RemoteLogHandler")

    /**
     * Volatile because stop() can run on the IO scope's thread while log() runs on another.
     */
    @Volatile
    private var durationJob: Job? = null
    private val entryCount = AtomicInteger(0)

    @Volatile
    private var stopped = false

    init {
        logger.i("Created: minLevel=${config.minLevel}, filters=${config.messageFilters}, durationSeconds=${config.durationSeconds}, maxEntries=${config.maxEntries}")
    }

    override fun onAdded() {
        // Start the tracker's periodic flushing
        remoteLogTracker.start()

        // Start duration limit timer if specified
        config.durationSeconds?.let { duration ->
            durationJob = scope.launch {
                // durationSeconds is in seconds but delay() takes milliseconds, so 30 becomes
                // 30000 ms.
                delay(duration * 1000)
                // Reaching the time limit ends collection the same way an explicit stop() does.
                stop()
            }
        }
    }

    override fun log(entry: LogEntry) {
        // Check if stopped
        if (stopped) {
            return
        }

        // Check level filter
        if (!shouldCollect(entry)) {
            return
        }

        // Check count limit
        config.maxEntries?.let { maxEntries ->
            val count = entryCount.incrementAndGet()
            // Only entries that passed shouldCollect reach this counter, so filtered-out logs
            // don't use up the budget. With maxEntries = 3, counts 1 to 3 are tracked; the 4th
            // sets stopped, and later logs return at the first check.
            if (count > maxEntries) {
                stopped = true
                return
            }
        }

        // Add to tracker (will be sent in next flush cycle)
        remoteLogTracker.trackLogEntry(
            level = entry.level.name,
            message = entry.message,
            timestamp = entry.timestamp,
            error = entry.throwable?.toString()
        )
    }

    override fun onRemoved() {
        stop()
    }

    /**
     * Stops log collection. Also called when the duration limit is reached.
     */
    fun stop() {
        // The flag is set before the tracker stops so that log() drops entries arriving during
        // shutdown.
        stopped = true

        // Cancel duration job if running
        durationJob?.cancel()
        // Cleared so a later stop() call, such as onRemoved after the timer fired, has no job left
        // to cancel.
        durationJob = null

        // Stop the tracker
        remoteLogTracker.stop()
    }

    /**
     * Check if log should be collected based on filters.
     */
    private fun shouldCollect(entry: LogEntry): Boolean {
        // 1. Check level filter (priority-based)
        if (entry.level.priority < config.minLevel.priority) {
            return false
        }

        // 2. Exclude logs from RemoteLogTelemetryTracker (avoid loops)
        if (entry.message.startsWith("[RemoteLogTelemetryTracker]")) {
            return false
        }

        // 3. Check message filter (if specified)
        if (config.messageFilters.isNotEmpty()) {
            // A match on any single keyword is enough. An empty list skips this step, so all
            // messages pass.
            val containsAnyFilter = config.messageFilters.any { filter ->
                entry.message.contains(filter, ignoreCase = true)
            }
            if (!containsAnyFilter) {
                return false
            }
        }

        return true
    }
}
