package io.cloudx.sdk.internal.tracker.crash

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.telemetry.CrashTelemetryTracker

/**
 * Catches crashes caused by the SDK: an uncaught exception with a frame of `io.cloudx` code in
 * its stack (or its causes') is kept on disk by the tracking and telemetry crash trackers, then
 * handed to the handler that was installed before, so the app still crashes as it would have.
 * [sendPendingCrash] sends what the previous session kept.
 */
internal class CrashReportingService(
    private val crashTracker: CrashTracker,
    private val telemetryTracker: CrashTelemetryTracker,
) {
    private val logger = CXLogger.forComponent("CrashReportingService")

    /** Installs the SDK crash handler in front of the current default handler. */
    fun registerSdkCrashHandler() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            if (isSdkCrash(throwable)) {
                runCatching {
                    crashTracker.cacheCrash(throwable)
                    telemetryTracker.cacheCrash(throwable.toString(), throwable.stackTraceToString())
                }.onFailure { logger.e("Failed to keep SDK crash", it) }
            }
            previous?.uncaughtException(thread, throwable)
        }
    }

    /** Sends the crash kept from the previous session through both trackers. */
    fun sendPendingCrash() {
        crashTracker.sendPendingCrash()
        telemetryTracker.sendPendingCrash()
    }

    private fun isSdkCrash(throwable: Throwable): Boolean =
        generateSequence(throwable) { it.cause }.take(MAX_CAUSES).any { cause ->
            cause.stackTrace.any { it.className.startsWith(SDK_PACKAGE_PREFIX) }
        }

    private companion object {
        const val SDK_PACKAGE_PREFIX = "io.cloudx."
        const val MAX_CAUSES = 10
    }
}
