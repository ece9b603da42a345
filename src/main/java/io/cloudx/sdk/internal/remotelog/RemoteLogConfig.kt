package io.cloudx.sdk.internal.remotelog

import io.cloudx.sdk.CloudXLogLevel

/**
 * Configuration for remote log collection.
 * Controls what logs are collected, how they're filtered, and how often they're sent.
 */
data class RemoteLogConfig(
    /**
     * Minimum log level to collect.
     * Logs with priority lower than this level will be ignored.
     * Example: If set to WARNING, only warnings and errors will be collected.
     */
    val minLevel: CloudXLogLevel,

    /**
     * Message keywords to filter logs.
     * Only log messages containing one of these keywords will be collected (case-insensitive).
     * Empty list means no filtering (all messages pass).
     *
     * Example: listOf("Bridge", "Cache", "MRAID") collects logs containing any of these words.
     */
    val messageFilters: List<String> = emptyList(),

    /**
     * Maximum duration to collect logs in seconds.
     * Null means collect indefinitely until explicitly stopped.
     */
    val durationSeconds: Long? = null,

    /**
     * Maximum number of log entries to collect.
     * Null means no limit.
     */
    val maxEntries: Int? = null,

    /**
     * Maximum queue size for tracker event buffering.
     */
    val maxQueueSize: Int = 300,

    /**
     * How often to flush and send accumulated logs (seconds).
     */
    val sendIntervalSeconds: Long = 10
)
