package io.cloudx.sdk.internal

import android.util.Log
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.util.utcNowEpochMillis
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK's logger. Every entry goes to [LogcatHandler] and to each handler added with [addHandler]
 * (such as the remote log handler).
 */
object CXLogger {

    /** One log call, as handlers receive it. */
    data class LogEntry(
        val level: CloudXLogLevel,
        val tag: String,
        val message: String,
        val timestamp: Long,
        val throwable: Throwable?
    )

    private val handlers = CopyOnWriteArrayList<CXLogHandler>()

    /** A logger for a component that is not tied to an ad unit. */
    internal fun forComponent(component: String): ScopedLogger = ScopedLogger(component)

    /** A logger whose messages carry the ad unit id. */
    internal fun forAdUnit(component: String, adUnitId: String): ScopedLogger = ScopedLogger(component, adUnitId)

    fun addHandler(handler: CXLogHandler) {
        handlers.add(handler)
        handler.onAdded()
    }

    /** Removes every added handler; Logcat stays. */
    fun resetHandlers() {
        val removed = handlers.toList()
        handlers.clear()
        removed.forEach { it.onRemoved() }
    }

    fun v(tag: String, message: String, throwable: Throwable? = null) = log(CloudXLogLevel.VERBOSE, tag, message, throwable)
    fun d(tag: String, message: String, throwable: Throwable? = null) = log(CloudXLogLevel.DEBUG, tag, message, throwable)
    fun i(tag: String, message: String, throwable: Throwable? = null) = log(CloudXLogLevel.INFO, tag, message, throwable)
    fun w(tag: String, message: String, throwable: Throwable? = null) = log(CloudXLogLevel.WARNING, tag, message, throwable)
    fun e(tag: String, message: String, throwable: Throwable? = null) = log(CloudXLogLevel.ERROR, tag, message, throwable)

    private fun log(level: CloudXLogLevel, tag: String, message: String, throwable: Throwable?) {
        val entry = LogEntry(level, tag, message, utcNowEpochMillis(), throwable)
        LogcatHandler.log(entry)
        handlers.forEach { handler ->
            // A failing handler must not break the caller or the other handlers.
            runCatching { handler.log(entry) }
        }
    }
}

/**
 * Receives every log entry while added to [CXLogger].
 */
interface CXLogHandler {
    fun log(entry: CXLogger.LogEntry)
    fun onAdded() {}
    fun onRemoved() {}
}

/**
 * Writes entries at or above [minLevel] to Logcat, under a "CX:" prefixed tag.
 */
object LogcatHandler : CXLogHandler {
    @Volatile
    var minLevel: CloudXLogLevel = CloudXLogLevel.INFO
        private set

    fun setMinLevel(level: CloudXLogLevel) {
        minLevel = level
    }

    override fun log(entry: CXLogger.LogEntry) {
        if (entry.level.priority < minLevel.priority) return
        Log.println(entry.level.priority, "CX:${entry.tag}", entry.message +
            (entry.throwable?.let { "\n" + Log.getStackTraceString(it) } ?: ""))
    }
}
