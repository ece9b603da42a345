/*
 * Drives the SDK through JniBridge using a CloudXExample harness, with one scenario per subclass
 * of BridgeJobTest. setUp starts the Unity launcher activity, creates the harness and, unless a
 * subclass opts out, initializes with the casino app key; tearDown closes the harness. Tests call
 * bridge methods or harness helpers such as playFullscreen and playAdView. They then check the
 * callback strings gathered in cx.events and the requests the harness server recorded for each
 * path. waitFor and settle let asynchronous SDK work finish before anything is asserted.
 */
package io.cloudx.sdk.internal.jni_bridge

import android.preference.PreferenceManager
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.LogcatHandler
import io.cloudx.sdk.internal.initialization.InitializationService
import io.cloudx.sdk.internal.util.CXResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import net.dradalio.casino.CloudXExample
import net.dradalio.casino.PtwCasinoMessagingUnityPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Jobs C1–C9 through [JniBridge], as the game's C# scripts call it, against the stand-in CloudX server.
 * The SDK lives for the whole process and keeps the application it started with, so each job is a class
 * of its own (surefire gives each class a new JVM).
 */
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalCoroutinesApi::class)
abstract class BridgeJobTest(private val initialize: Boolean = true) {

    /**
     * Created in setUp only after the launcher activity exists, hence lateinit.
     */
    protected lateinit var cx: CloudXExample

    @Before
    fun setUp() {
        // JniBridge reads Unity's current activity, which the launcher activity sets.
        Robolectric.buildActivity(PtwCasinoMessagingUnityPlayerActivity::class.java).setup()
        cx = CloudXExample(out = {})
        // C1 passes initialize = false so that it can test initialization itself, starting from an
        // uninitialized bridge.
        if (initialize) assertTrue(cx.initialize("cx-casino-app-key"))
    }

    @After
    fun tearDown() = cx.close()

    /**
     * last() throws when no bid request has been recorded, so callers must play an ad first.
     */
    protected fun lastBidRequest() = cx.bidRequests().last()

    /**
     * Matches by prefix, so a check does not need to spell out the trailing fields of an event
     * string.
     */
    protected fun has(prefix: String) = cx.events.any { it.startsWith(prefix) }

    /** A new SDK session, as the next start of the app runs it, while the main looper keeps running. */
    protected fun newSession(appKey: String): CXResult<*> {
        // async on Dispatchers.IO keeps the test thread free, so waitFor can poll isCompleted
        // while the session initializes.
        val session = CoroutineScope(Dispatchers.IO).async {
            InitializationService().initialize(RuntimeEnvironment.getApplication(), appKey)
        }
        cx.waitFor("session") { session.isCompleted }
        // getCompleted, the experimental API this class opts in for, throws unless the deferred
        // has finished, so a timed-out waitFor surfaces here as an exception.
        return session.getCompleted()
    }
}

class C1InitializeTest : BridgeJobTest(initialize = false) {
    @Test
    fun initializeFailsForARejectedOrDisabledKeyThenSucceeds() {
        // Before any initialize call, the bridge reports that it is not initialized.
        assertFalse(JniBridge.isInitialized())
        cx.initialize("cx-unknown-app-key")
        cx.initialize("cx-disabled-app-key")
        cx.initialize("cx-casino-app-key")
        // Each initialize call yields exactly one callback, in call order, and the two failure
        // codes tell a rejected key from a disabled one.
        assertEquals(
            listOf("onInitializationFailed NETWORK_CLIENT_ERROR", "onInitializationFailed SDK_DISABLED", "onInitialized"),
            cx.events
        )
        assertTrue(JniBridge.isInitialized())
        assertEquals("3.0.0", JniBridge.getVersion())
        // The config request from the successful attempt carries the app key as a bearer token.
        assertEquals("Bearer cx-casino-app-key", cx.server.received("/config").last().headers["authorization"])
    }
}

class C2LogLevelTest : BridgeJobTest() {
    @Test
    fun minimumLogLevelByNameIgnoresUnknownNames() {
        JniBridge.setMinLogLevel("WARNING")
        // The short settle lets the level change take effect before LogcatHandler is read.
        cx.settle(50)
        assertEquals(CloudXLogLevel.WARNING, LogcatHandler.minLevel)
        // An unrecognised name leaves the earlier WARNING in place rather than resetting the
        // level.
        JniBridge.setMinLogLevel("shouty")
        cx.settle(50)
        assertEquals(CloudXLogLevel.WARNING, LogcatHandler.minLevel)
    }
}

class C3PrivacyTest : BridgeJobTest() {
    @Test
    fun privacyFlagsAndIabStringsReachBidRequests() {
        // A US Privacy string whose opt-out is not applicable ('-') leaves do-not-sell to the bridge's value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("IABUSPrivacy_String", "1Y-N").commit()
        // State 0 becomes has_user_consent false and 1 becomes do_not_sell true; later, -1 clears
        // a flag so that it is left out of the request.
        JniBridge.setHasUserConsentState(0)
        JniBridge.setDoNotSellState(1)
        cx.playFullscreen("interstitial-level", rewarded = false)
        val regs = lastBidRequest().getJSONObject("regs")
        assertEquals("1Y-N", regs.getString("us_privacy"))
        assertFalse(regs.getJSONObject("ext").getBoolean("has_user_consent"))
        assertTrue(regs.getJSONObject("ext").getBoolean("do_not_sell"))

        JniBridge.setHasUserConsentState(-1)
        JniBridge.setDoNotSellState(-1)
        cx.playFullscreen("interstitial-level", rewarded = false)
        // Once consent is cleared, ext lacks the key altogether instead of carrying false.
        assertFalse(lastBidRequest().getJSONObject("regs").getJSONObject("ext").has("has_user_consent"))
    }
}

class C4TargetingTest : BridgeJobTest() {
    @Test
    fun targetingReachesBidRequestsUntilCleared() {
        // The hashed id and the user key-values end up under user.ext, and app key-values end up
        // under app.ext.data.
        JniBridge.setHashedUserId("hashed-42")
        JniBridge.setUserKeyValue("tier", "gold")
        JniBridge.setAppKeyValue("build", "3.1.6")
        cx.playFullscreen("interstitial-bonus", rewarded = false)
        val request = lastBidRequest()
        assertEquals("hashed-42", request.getJSONObject("user").getJSONObject("ext").getString("hashed_user_id"))
        assertEquals("gold", request.getJSONObject("user").getJSONObject("ext").getJSONObject("data").getString("tier"))
        assertEquals("3.1.6", request.getJSONObject("app").getJSONObject("ext").getJSONObject("data").getString("build"))

        JniBridge.clearAllKeyValues()
        cx.playFullscreen("interstitial-bonus", rewarded = false)
        // optJSONObject with a false default also covers a request in which clearing dropped
        // user.ext entirely.
        val userExt = lastBidRequest().getJSONObject("user").optJSONObject("ext")
        assertFalse(userExt?.has("hashed_user_id") ?: false)
    }
}

class C5BannerTest : BridgeJobTest() {
    @Test
    fun bannerAndMrecLoadShowAndRejectAnInvalidPosition() {
        // playAdView returns true when the view loaded; the events show it was also displayed,
        // earned revenue and was clicked.
        assertTrue(cx.playAdView("banner-lobby", mrec = false, position = "BottomCenter"))
        assertTrue(has("onAdDisplayed banner-lobby CloudX"))
        assertTrue(has("onAdRevenuePaid banner-lobby"))
        assertTrue(has("onAdClicked banner-lobby"))
        assertTrue(cx.playAdView("mrec-slots", mrec = true, position = "Centered"))
        assertTrue(has("onAdDisplayed mrec-slots CloudX"))
        // An ad unit missing from the config fails at creation and again on each later (manual) load.
        val failures = { cx.events.count { it == "onAdLoadFailed banner-unknown INVALID_AD_UNIT" } }
        JniBridge.createBanner("banner-unknown", "TopCenter", cx.adViewListener, cx.revenueListener)
        assertTrue(cx.waitFor("first failure") { failures() == 1 })
        // With auto-refresh stopped, the second failure can only come from the explicit loadBanner
        // call.
        JniBridge.stopBannerAutoRefresh("banner-unknown")
        JniBridge.loadBanner("banner-unknown")
        assertTrue(cx.waitFor("second failure") { failures() == 2 })
        // Last: the bridge's scope ends with the rejected call.
        assertFalse(cx.playAdView("banner-slots", mrec = false, position = "Sideways"))
        assertFalse(has("onAdLoaded banner-slots"))
    }
}

class C6InterstitialTest : BridgeJobTest() {
    @Test
    fun interstitialLoadsShowsAndReportsAShowWithoutAnAd() {
        cx.playFullscreen("interstitial-level", rewarded = false)
        for (event in listOf("onAdLoaded", "onAdDisplayed", "onAdRevenuePaid", "onAdClicked", "onAdHidden")) {
            assertTrue(event, has("$event interstitial-level"))
        }
        // Showing used up the loaded ad, so the unit is no longer ready afterwards.
        assertFalse(JniBridge.isInterstitialReady("interstitial-level"))
        JniBridge.loadInterstitial("interstitial-empty", cx.fullscreenListener, cx.revenueListener)
        cx.waitFor("no fill") { has("onAdLoadFailed interstitial-empty NO_FILL") }
        // Show is still called after the no fill, and the result is a display failure callback
        // rather than an exception.
        JniBridge.showInterstitial("interstitial-empty", null, null)
        assertTrue(cx.waitFor("display failure") { has("onAdDisplayFailed interstitial-empty ADAPTER_AD_NOT_READY") })
        JniBridge.destroyAllInterstitials()
    }
}

class C7RewardedTest : BridgeJobTest() {
    @Test
    fun rewardedGrantsTheAdUnitsReward() {
        cx.playFullscreen("rewarded-coins", rewarded = true)
        // Exactly one reward event, carrying the amount and label from the ad unit's config.
        assertEquals(listOf("onUserRewarded rewarded-coins 500 coins"), cx.events.filter { it.startsWith("onUserRewarded") })
        assertTrue(has("onAdHidden rewarded-coins"))
    }
}

class C8TrackingTest : BridgeJobTest() {
    @Test
    fun trackingTelemetryAndAFailedEventAndACrashSentAtTheNextStart() {
        // Events whose post fails stay on disk, as does an SDK crash; both are sent when the next session starts.
        val delivered = cx.server.received("/tracking").size
        // From here on, every /tracking post gets a failing reply until failing is cleared.
        cx.server.failing += "/tracking"
        cx.playFullscreen("rewarded-spins", rewarded = true)
        // Gives the SDK time to make its other posts; each listed endpoint must then have been hit
        // at least once.
        cx.settle(2500)
        for (path in listOf("/tracking", "/winloss", "/telemetry/impression", "/telemetry/click", "/tracking/bulk", "/metrics", "/log")) {
            assertTrue(path, cx.server.received(path).isNotEmpty())
        }
        val eventId = org.json.JSONObject(cx.server.received("/tracking")[delivered].body).getString("eventId")
        // The post and its three retries fail, then the tracker keeps the event.
        assertTrue(cx.waitFor("retries", 15_000) { cx.server.received("/tracking").count { eventId in it.body } == 4 })
        cx.settle(200)
        cx.server.failing.clear()
        // Invokes the process's default handler directly with a test exception, recording a crash
        // without ending the test thread. The !! requires that a handler was installed.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        // The number of crash posts so far, so that only a post from the new session counts.
        val crashesBefore = cx.server.received("/crash").size
        newSession("cx-casino-app-key")
        // The kept event is recognised by its eventId inside the body of a bulk post.
        assertTrue("failed event resent", cx.waitFor("failed event") { cx.server.received("/tracking/bulk").any { eventId in it.body } })
        assertTrue(cx.waitFor("crash") { cx.server.received("/crash").size > crashesBefore })
        assertTrue(cx.server.received("/crash").last().body.contains("boom"))
    }
}

class C9IlrdTest : BridgeJobTest() {
    @Test
    fun appLovinRevenueGoesToIlrdWithTheLatestNoFillAuction() {
        // The banner gets no fill, and that no-fill auction is what the later revenue report is
        // tied to.
        cx.playAdView("banner-empty", mrec = false, position = "TopLeft")
        assertTrue(has("onAdLoadFailed banner-empty NO_FILL"))
        cx.appLovinRevenue("BANNER", 0.0123)
        assertTrue(cx.waitFor("ILRD") { cx.server.received("/ilrd").isNotEmpty() })
        val post = org.json.JSONObject(cx.server.received("/ilrd").last().body)
        // The ILRD post names the no-fill banner's ad unit and carries the reported revenue
        // unchanged.
        assertEquals("banner-empty", post.getString("cxAdUnitId"))
        assertEquals(0.0123, post.getDouble("revenue"), 1e-9)
    }
}
