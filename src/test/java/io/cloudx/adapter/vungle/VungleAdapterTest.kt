/*
 * Checks the Vungle adapter end to end and on its own. The first test starts CloudX with
 * startCloudXOnStandInServer, loads and shows a rewarded ad, and fires the Vungle SDK's callbacks
 * by hand through VungleStandIn. The other tests call the adapter's Initializer, factories and
 * error mapping directly. Every adapter callback is added as a string to one shared events list,
 * so each test checks the exact sequence. resetInitializer runs before each test because the
 * Initializer's success lasts for the whole process.
 */
package io.cloudx.adapter.vungle

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleError
import com.vungle.ads.VunglePrivacySettings
import com.vungle.ads.VungleStandIn
import io.cloudx.adapter.AdapterEvents
import io.cloudx.adapter.RewardedEvents
import io.cloudx.adapter.lastBidderExtras
import io.cloudx.adapter.startCloudXOnStandInServer
import io.cloudx.adapter.waitFor
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.util.CXResult
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Vungle through its stand-in SDK: the job through CloudX, then the adapter's own rules. */
@RunWith(RobolectricTestRunner::class)
class VungleAdapterTest {

    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so a test that never shows an ad builds no Activity; setup() takes it through create,
     * start and resume before handing it out.
     */
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    /**
     * Grows in callback order for the whole test and is never cleared, so later checks include
     * earlier events, as the seven-event list at the end of the hide test shows.
     */
    private val events = mutableListOf<String>()
    /**
     * One listener is shared by every adapter a test creates, so all their callbacks land in the
     * same events list.
     */
    private val listener = AdapterEvents(events)

    /** Initialises Vungle through the adapter's Initializer, the way the SDK does on the main thread. */
    private fun initialize(initData: Bundle): CXResult<Unit> {
        var result: CXResult<Unit>? = null
        // Runs on the main dispatcher, as the SDK does; the result is only set inside the
        // coroutine, so the caller has to poll for it.
        CoroutineScope(Dispatchers.Main).launch { result = Initializer.initialize(context, initData, false) }
        // Blocks until the coroutine has stored a result, which the !! below relies on.
        waitFor { result != null }
        return result!!
    }

    /** The Initializer keeps its success for the process; each test starts from an uninitialised adapter. */
    @Before
    fun resetInitializer() {
        (Initializer::class.java.getDeclaredField("initialized").apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
    }

    /**
     * The only key given to the Initializer in these tests; the end-to-end test expects the same
     * string back from VungleAds.initializedAppId().
     */
    private val appIdData = Bundle().apply { putString("app_id", "6650a1c2e4b0f1d2c3a4b5c6") }

    /**
     * A null id leaves placement_id out of the bundle, while an empty string stores it as empty;
     * the missing-extras test uses one of each and expects the same error for both.
     */
    private fun placement(id: String?) = Bundle().apply { id?.let { putString("placement_id", it) } }

    @Test
    fun rewardedAdWonByVunglePlaysThroughCloudX() {
        // Both privacy flags are set before CloudX starts and are read back from the Vungle SDK
        // below: consent true gives GDPR status true, while do-not-sell true gives CCPA status
        // false.
        CloudX.setHasUserConsent(true)
        CloudX.setDoNotSell(true)
        val server = startCloudXOnStandInServer()
        assertEquals("6650a1c2e4b0f1d2c3a4b5c6", VungleAds.initializedAppId())
        assertEquals(true, VunglePrivacySettings.getGDPRStatus())
        assertEquals(false, VunglePrivacySettings.getCCPAStatus())

        val ad = CloudX.createRewarded(activity, "vungle-rewarded")
        ad.listener = RewardedEvents(events)
        ad.load()
        waitFor { events.isNotEmpty() }
        // waitFor returns on the first event, which must be the load reported for Vungle.
        assertEquals("loaded Vungle REWARDED_CASINO-7731204", events.last())
        // The bid request sent to the server must have carried a non-empty Vungle bid token.
        assertTrue(server.lastBidderExtras("vungle").getString("bid_token").isNotEmpty())

        // Showing only gets as far as displayed; click, completion and close are then fired by
        // hand on VungleStandIn, in the order the events list must show.
        ad.show(activity, "level-end", null)
        waitFor { "displayed" in events }
        VungleStandIn.click()
        VungleStandIn.complete()
        VungleStandIn.close()
        waitFor { "hidden" in events }
        // drop(1) skips the loaded event; the reward appears after complete() and before the
        // hidden event that follows close().
        assertEquals(listOf("displayed", "clicked", "rewarded 250 coins", "hidden"), events.drop(1))
        ad.destroy()
        server.close()
    }

    @Test
    fun errorsMapByCodeAndUnknownOnesByWhetherLoadOrShowFailed() {
        // Known Vungle codes map one to one: NO_SERVE to no fill, INVALID_BID_PAYLOAD to bad
        // request, and AD_EXPIRED, checked on the show path, to ad expired.
        assertEquals(CloudXErrorCode.ADAPTER_NO_FILL, VungleError(VungleError.NO_SERVE, "No ads").convertToCloudXError().code)
        assertEquals(CloudXErrorCode.ADAPTER_BAD_REQUEST, VungleError(VungleError.INVALID_BID_PAYLOAD, "").convertToCloudXError().code)
        assertEquals(CloudXErrorCode.ADAPTER_AD_EXPIRED, VungleError(VungleError.AD_EXPIRED, "").convertToCloudXError(isShowError = true).code)
        // An unmapped code such as 9999 is mapped by path: internal error when loading (the
        // default) and display failed when showing. The message keeps the network tag, the code
        // and the original text.
        val unknown = VungleError(9999, "Something broke")
        assertEquals(CloudXErrorCode.ADAPTER_INTERNAL_ERROR, unknown.convertToCloudXError().code)
        assertEquals(CloudXErrorCode.ADAPTER_DISPLAY_FAILED, unknown.convertToCloudXError(isShowError = true).code)
        assertEquals("[Vungle] error 9999: Something broke", unknown.convertToCloudXError().message)
    }

    @Test
    fun missingAppIdOrPlacementIdIsInvalidServerExtras() {
        // With no app_id the Initializer fails, and the failure carries the invalid-server-extras
        // code.
        val failure = initialize(Bundle()) as CXResult.Failure
        assertEquals(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS, failure.error.code)

        // Initialising first means the two ads below can fail only because of their placement ids.
        assertTrue(initialize(appIdData) is CXResult.Success)
        InterstitialFactory.create(context, "unit", "payload", placement(null), listener).load()
        RewardedFactory.create(context, "unit", "payload", placement(""), CloudXReward("coins", 1), listener).load()
        // Exactly two events, one per ad, and no load event from either.
        assertEquals(List(2) { "error ${CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS}" }, events)
    }

    @Test
    fun showBeforeLoadReportsAdNotReady() {
        // There is no initialize call here: ads are created and asked to show without the SDK
        // being initialised.
        val interstitial = InterstitialFactory.create(context, "unit", "payload", placement("P-1"), listener)
        val rewarded = RewardedFactory.create(context, "unit", "payload", placement("P-2"), CloudXReward("coins", 1), listener)
        assertFalse(interstitial.isAdReady() || rewarded.isAdReady())
        interstitial.show(activity)
        rewarded.show(activity)
        // Each show on an unloaded ad gives one not-ready error and nothing else.
        assertEquals(List(2) { "error ${CloudXErrorCode.ADAPTER_AD_NOT_READY}" }, events)
    }

    @Test
    fun aShowHidesOnceRewardsOnlyWhenWatchedAndDestroyEndsCallbacks() {
        assertTrue(initialize(appIdData) is CXResult.Success)
        val rewarded = RewardedFactory.create(context, "unit", "payload", placement("P-2"), CloudXReward("coins", 1), listener)
        rewarded.load()
        // Waits until the ad reports ready and its load callback has been recorded.
        waitFor { rewarded.isAdReady() && "load" in events }
        rewarded.show(activity)
        // Closing without calling complete() gives no reward event, as the four-event list below
        // confirms.
        VungleStandIn.close()
        waitFor { "hide" in events }
        // Once shown, the ad no longer reports ready.
        assertFalse(rewarded.isAdReady())
        assertEquals(listOf("load", "show", "impression", "hide"), events)

        // After destroy the adapter reports nothing more, even when the user closes the ad.
        val interstitial = InterstitialFactory.create(context, "unit", "payload", placement("P-1"), listener)
        interstitial.load()
        waitFor { interstitial.isAdReady() }
        interstitial.show(activity)
        // Seven events are the rewarded ad's four plus the interstitial's load, show and
        // impression; waiting for that count makes sure the impression is in before destroy.
        waitFor { events.size == 7 }
        interstitial.destroy()
        VungleStandIn.close()
        // Runs every task posted to the main looper, so any hide sent after close() would already
        // be in the list when it is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("load", "show", "impression", "hide", "load", "show", "impression"), events)
    }
}
