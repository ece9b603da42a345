/*
 * Runs one EventTracker session against a LoopbackServer, with a CXPendingEventStore backed by a
 * file in the app's files directory, and checks what becomes of an event whose post is refused.
 * session wires the tracker's field resolver, payload builder, single and bulk APIs and store,
 * runs the test's calls, then waits for the coroutines those calls started. Only after that wait
 * do the assertions read the server log and the file. The file is deleted after each test, so no
 * pending event carries over.
 */
package io.cloudx.sdk.internal.tracker

import io.cloudx.sdk.internal.LoopbackServer
import io.cloudx.sdk.internal.LoopbackServer.Reply
import io.cloudx.sdk.internal.geo.GeoInfo
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.tracker.bulk.EventAM
import io.cloudx.sdk.internal.tracker.bulk.EventTrackerBulkApi
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A tracking event whose post fails with a client error is dropped, not kept for the next start. */
@RunWith(RobolectricTestRunner::class)
class EventTrackerPendingTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = LoopbackServer()
    /**
     * The store's file; whether it exists after a session shows whether anything was kept for a
     * later start.
     */
    private val file = File(context.filesDir, "pending_tracking_test.jsonl")
    private val client = OkHttpClient()

    @After
    fun tearDown() {
        server.close()
        file.delete()
    }

    /** One session: a tracker over the same file, as InitializationService builds it. */
    private fun session(block: EventTracker.() -> Unit) {
        // A SupervisorJob keeps one failed child from cancelling the others, and its children are
        // what the session waits on.
        val job = SupervisorJob()
        val resolver = TrackingFieldResolver(
            sessionId = "s1", sdkVersion = "3.0.0", pluginVersion = null, deviceTypeValue = "phone",
            deviceTypeRaw = 4, ifaValue = "", appPackageProvider = { "app" },
            trackerFields = listOf("sdk.sessionId", "sdk.eventName"), rawJson = JSONObject(),
            hashedGeoIp = null, privacyService = PrivacyService(context, GeoInfo.EMPTY),
        )
        val payloadBuilder = PayloadBuilder(
            "acc", "appId", "key", "s1", "3.0.0", null, "app", "1.0", "M", "X", "15", { null },
            SessionMetricsTracker(), resolver,
        )
        EventTracker(
            accountId = "acc",
            trackingFieldResolver = resolver,
            payloadBuilder = payloadBuilder,
            eventTrackerApi = EventTrackerApi(context, server.url("/track"), client),
            bulkApi = EventTrackerBulkApi(context, server.url("/track/bulk"), client),
            store = CXPendingEventStore(file, EventAM::toJsonLine, EventAM::fromJsonLine),
            scope = CoroutineScope(job + Dispatchers.IO),
        ).block()
        // toList takes the children present at this moment; the block has already returned, so the
        // posts it launched are among them.
        runBlocking { job.children.toList().joinAll() }
    }

    @Test
    fun clientErrorDropsTheEvent() {
        // Only one reply is queued: a 400 for the first request.
        server.enqueue(Reply(400))
        session { trackError("boom", "details") }
        // Exactly one request, to the single-event path, so the client error led neither to a
        // retry nor to a bulk post.
        assertEquals("/track", server.received.single().path)
        // No file means the event was not stored for resending.
        assertFalse(file.exists())
    }
}
