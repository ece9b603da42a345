/*
 * Keeps at most one crash report in SharedPreferences so it outlives the process, then sends it on
 * a later launch. cacheCrash builds a JSON object with header, SDK context, message and stack
 * trace, and stores it under a single key, so a second crash overwrites the first.
 * sendPendingCrash reads that entry, deletes it, and posts it on the background scope through
 * CrashTelemetryApi.
 */
package io.cloudx.sdk.internal.telemetry

import android.content.Context
import android.content.SharedPreferences

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

internal class CrashTelemetryTracker(
    private val context: TelemetrySdkContext,
    private val endpointUrl: String?,
    private val api: CrashTelemetryApi,
    private val prefs: SharedPreferences,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("CrashTelemetryTracker")
) {

    private val logger = CXLogger.forComponent("CrashTelemetryTracker")

    fun cacheCrash(message: String, stackTrace: String) {
        val crash = JSONObject().apply {
            put("header", newTelemetryHeader())
            put("context", context.toJson())
            put("message", message)
            put("stackTrace", stackTrace)
        }
        // commit blocks until the write is stored, so the entry is on disk even if the process
        // ends right after this call.
        prefs.edit().putString(KEY_PENDING_CRASH, crash.toString()).commit()
        logger.d("Crash cached for next launch: $message")
    }

    fun sendPendingCrash() {
        // With no endpoint the cached crash is left in place for a later call.
        val url = endpointUrl ?: return
        val pending = prefs.getString(KEY_PENDING_CRASH, null) ?: return
        // The entry is removed before the send is attempted, so a failed post or corrupt payload
        // is dropped rather than retried on the next launch.
        prefs.edit().remove(KEY_PENDING_CRASH).commit()

        logger.d("Found pending crash, sending telemetry")

        scope.launch {
            // Parsing runs on the scope, off the caller's thread; an unparsable string becomes
            // null and is discarded.
            val parsed = runCatching { JSONObject(pending) }.getOrNull()
            if (parsed == null) {
                logger.w("Discarding corrupt pending crash payload")
                return@launch
            }
            when (val result = api.post(url, parsed)) {
                is CXResult.Success -> logger.d("Crash telemetry sent successfully")
                is CXResult.Failure -> logger.w("Crash telemetry send failed: ${result.error.formattedMessage}")
            }
        }
    }

    companion object {
        private const val PREFS_NAME = "cloudx_crash_telemetry_store"
        private const val KEY_PENDING_CRASH = "pending_crash"

        fun create(
            context: Context,
            telemetrySdkContext: TelemetrySdkContext,
            endpointUrl: String?,
            api: CrashTelemetryApi
        ): CrashTelemetryTracker {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return CrashTelemetryTracker(telemetrySdkContext, endpointUrl, api, prefs)
        }
    }
}
