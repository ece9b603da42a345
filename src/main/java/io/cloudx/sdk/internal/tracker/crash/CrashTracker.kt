package io.cloudx.sdk.internal.tracker.crash

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.PayloadBuilder
import io.cloudx.sdk.internal.tracker.bulk.EventAM

/**
 * Keeps an SDK crash as a tracking event on disk when it happens and sends it through the event
 * tracker at the next start. Only the latest crash is kept.
 */
internal class CrashTracker(
    private val accountId: String,
    private val eventTracker: EventTracker,
    private val payloadBuilder: PayloadBuilder,
    private val prefs: SharedPreferences,
) {
    private val logger = CXLogger.forComponent("CrashTracker")

    /**
     * Builds the crash event with the session's state now and writes it synchronously, so it is on
     * disk before the process dies.
     */
    fun cacheCrash(throwable: Throwable) {
        val event = EventAM(
            eventName = EventTracker.EVENT_CRASH,
            accountId = accountId,
            payload = payloadBuilder.build(
                fields = mapOf(
                    "message" to throwable.toString(),
                    "stackTrace" to throwable.stackTraceToString(),
                ),
            ),
        )
        prefs.edit().putString(KEY_PENDING_CRASH, event.toJsonLine()).commit()
    }

    /**
     * Sends the crash kept from the previous session, if any. It is removed first; a failed send
     * leaves it to the event tracker's pending store.
     */
    fun sendPendingCrash() {
        val line = prefs.getString(KEY_PENDING_CRASH, null) ?: return
        prefs.edit().remove(KEY_PENDING_CRASH).commit()
        val event = runCatching { EventAM.fromJsonLine(line) }.getOrElse {
            logger.w("Discarding corrupt pending crash: ${it.message}")
            return
        }
        logger.d("Sending crash from the previous session")
        eventTracker.send(event)
    }

    companion object {
        private const val PREFS_NAME = "cloudx_crash_store"
        private const val KEY_PENDING_CRASH = "pending_crash"

        fun create(
            context: Context,
            accountId: String,
            eventTracker: EventTracker,
            payloadBuilder: PayloadBuilder,
        ): CrashTracker = CrashTracker(
            accountId = accountId,
            eventTracker = eventTracker,
            payloadBuilder = payloadBuilder,
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE),
        )
    }
}
