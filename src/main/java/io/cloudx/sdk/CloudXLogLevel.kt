package io.cloudx.sdk

/**
 * Log levels from the most verbose to none. [priority] follows android.util.Log's, and NONE is above
 * every level, so a minimum of NONE logs nothing.
 */
enum class CloudXLogLevel(val priority: Int) {
    VERBOSE(2),
    DEBUG(3),
    INFO(4),
    WARNING(5),
    ERROR(6),
    NONE(Int.MAX_VALUE)
}
