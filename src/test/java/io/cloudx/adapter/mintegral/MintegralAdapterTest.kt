/*
 * Checks the Mintegral adapter end to end through CloudX on CloudXStandInServer, then directly
 * through InterstitialFactory, RewardedFactory and BannerFactory, with MintegralStandIn exposing
 * what the adapter passed to Mintegral and the ad it shows. Every report goes to the shared events
 * list via AdapterEvents, so each test asserts on the whole ordered list. The Initializer keeps
 * its success for the process, so loadsNeedTheSdkAndValidServerExtras resets it by reflection
 * first, and direct tests that load call initialize before creating adapters.
 */
package io.cloudx.adapter.mintegral

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import com.mbridge.msdk.MintegralStandIn
import com.mbridge.msdk.mbbid.out.BidManager
import io.cloudx.adapter.AdapterEvents
import io.cloudx.adapter.RewardedEvents
import io.cloudx.adapter.lastBidderExtras
import io.cloudx.adapter.startCloudXOnStandInServer
import io.cloudx.adapter.waitFor
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdViewAdapterContainer
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.util.CXResult
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Mintegral through its stand-in SDK: the job through CloudX, then the adapter's own rules. */
@RunWith(RobolectricTestRunner::class)
class MintegralAdapterTest {

    private val context get() = RuntimeEnvironment.getApplication()
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    private val events = mutableListOf<String>()
    private val listener = AdapterEvents(events)

    /** Initialises Mintegral through the adapter's Initializer, the way the SDK does on the main thread. */
    private fun initialize(initData: Bundle): CXResult<Unit> {
        var result: CXResult<Unit>? = null
        // The coroutine runs on Dispatchers.Main; waitFor idles the main looper until result is
        // set.
        CoroutineScope(Dispatchers.Main).launch { result = Initializer.initialize(context, initData, false) }
        waitFor { result != null }
        return result!!
    }

    /** The Initializer keeps its success for the process. */
    private fun forgetInitialization() {
        (Class.forName("io.cloudx.adapter.mintegral.InitializerKt").getDeclaredField("initialized")
            .apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
    }

    /**
     * The end-to-end test shows the same two values reaching Mintegral's init configuration as
     * appId and appKey.
     */
    private val initData = Bundle().apply { putString("appID", "281907"); putString("appKey", "7cad8b70657811087aa2a5b70792e85a") }

    /**
     * Each key is left out when its argument is null, so tests can tell a missing id from an empty
     * one.
     */
    private fun extras(placementId: String?, unitId: String?) = Bundle().apply {
        placementId?.let { putString("placement_id", it) }
        unitId?.let { putString("ad_unit_id", it) }
    }

    /**
     * Ignores banner views, for a banner load that must fail before showing one.
     */
    private val noContainer = object : CloudXAdViewAdapterContainer {
        override fun onAdd(bannerView: android.view.View) = Unit
        override fun onRemove(bannerView: android.view.View) = Unit
    }

    @Test
    fun rewardedAdWonByMintegralPlaysThroughCloudX() {
        CloudX.setHasUserConsent(true)
        CloudX.setDoNotSell(false)
        val server = startCloudXOnStandInServer()
        assertEquals(mapOf("appId" to "281907", "appKey" to "7cad8b70657811087aa2a5b70792e85a"), MintegralStandIn.initConfiguration)
        // Consent true arrives as status 1, and do-not-sell false as doNotTrackStatus false.
        assertEquals(1, MintegralStandIn.consentStatus)
        assertEquals(false, MintegralStandIn.doNotTrackStatus)

        val ad = CloudX.createRewarded(activity, "mintegral-rewarded")
        ad.listener = RewardedEvents(events)
        ad.load()
        waitFor { events.isNotEmpty() }
        assertEquals("loaded Mintegral 1010697", events.last())
        // The bid_token sent in the auction request is the buyer uid from BidManager.
        assertEquals(BidManager.getBuyerUid(context), server.lastBidderExtras("mintegral").getString("bid_token"))

        ad.show(activity, "level-end", null)
        waitFor { "displayed" in events }
        // click, complete and close act on the same shown ad, in the order a user would.
        MintegralStandIn.lastShown().apply { click(); complete(); close() }
        waitFor { "hidden" in events }
        // drop(1) skips the loaded line; the reward comes after clicked and before hidden.
        assertEquals(listOf("displayed", "clicked", "rewarded 250 coins", "hidden"), events.drop(1))
        ad.destroy()
        // Clears the override that startCloudXOnStandInServer set, before the server it points at
        // closes.
        CXDebugConfig.configEndpointOverride = null
        server.close()
    }

    @Test
    fun sdkMessagesMapToCloudXErrors() {
        // Each known Mintegral message maps to its own CloudXErrorCode.
        assertEquals(CloudXErrorCode.ADAPTER_NO_FILL, "EXCEPTION_RETURN_EMPTY".toMintegralError().code)
        assertEquals(CloudXErrorCode.ADAPTER_NOT_INITIALIZED, "init error".toMintegralError().code)
        assertEquals(CloudXErrorCode.ADAPTER_NO_CONNECTION, "Network Exception".toMintegralError().code)
        assertEquals(CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION, "EXCEPTION_UNIT_NOT_FOUND".toMintegralError().code)
        // Exact matches ignore case, substring matches do not.
        assertEquals(CloudXErrorCode.ADAPTER_TIMEOUT, "Load Timeout".toMintegralError().code)
        assertEquals(CloudXErrorCode.ADAPTER_INTERNAL_ERROR, "load timeout after 30s".toMintegralError().code)
        // A null message maps too, to ADAPTER_INTERNAL_ERROR with a fixed text.
        val unknown = null.toMintegralError()
        assertEquals(CloudXErrorCode.ADAPTER_INTERNAL_ERROR, unknown.code)
        assertEquals("[Mintegral] Unknown Mintegral error", unknown.message)
    }

    @Test
    fun loadsNeedTheSdkAndValidServerExtras() {
        forgetInitialization()
        // With the flag cleared this load, though its extras are valid, fails as
        // ADAPTER_NOT_INITIALIZED, the first entry expected below.
        InterstitialFactory.create(context, "unit", "payload", extras("1", "2"), listener).load()
        // An empty Bundle and one with appID but no appKey both fail initialisation; neither adds
        // to events, since no adapter listener takes part.
        assertEquals(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS, (initialize(Bundle()) as CXResult.Failure).error.code)
        val noKey = Bundle().apply { putString("appID", "281907") }
        assertEquals(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS, (initialize(noKey) as CXResult.Failure).error.code)

        // A full pair succeeds and sets the flag again for the loads below.
        assertTrue(initialize(initData) is CXResult.Success)
        // Rejected in turn: a missing placement_id, an empty ad_unit_id, and for the banner an
        // empty bid payload with valid ids, each as ADAPTER_INVALID_SERVER_EXTRAS.
        InterstitialFactory.create(context, "unit", "payload", extras(null, "2"), listener).load()
        RewardedFactory.create(context, "unit", "payload", extras("1", ""), CloudXReward("coins", 1), listener).load()
        BannerFactory.create(context, "unit", noContainer, "", extras("1", "2"), CloudXAdViewSize.Standard, listener).load()
        // Nothing waits between these three loads and the assertion, so their errors are reported
        // inside load().
        assertEquals(
            listOf("error ${CloudXErrorCode.ADAPTER_NOT_INITIALIZED}") + List(3) { "error ${CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS}" },
            events
        )
    }

    @Test
    fun showBeforeLoadReportsAdNotReady() {
        val interstitial = InterstitialFactory.create(context, "unit", "payload", extras("1", "2"), listener)
        val rewarded = RewardedFactory.create(context, "unit", "payload", extras("3", "4"), CloudXReward("coins", 1), listener)
        // Nothing is loaded, so both report false and each show() reports ADAPTER_AD_NOT_READY at
        // once.
        assertFalse(interstitial.isAdReady() || rewarded.isAdReady())
        interstitial.show(activity)
        rewarded.show(activity)
        assertEquals(List(2) { "error ${CloudXErrorCode.ADAPTER_AD_NOT_READY}" }, events)
    }

    @Test
    fun aShowHidesOnceRewardsOnlyWhenWatchedAndDestroyEndsCallbacks() {
        assertTrue(initialize(initData) is CXResult.Success)
        val rewarded = RewardedFactory.create(context, "unit", "payload", extras("5", "6"), CloudXReward("coins", 1), listener)
        rewarded.load()
        waitFor { "load" in events }
        // The ad is closed without complete(), so the list ends with hide and has no reward line.
        rewarded.show(activity)
        waitFor { "impression" in events }
        MintegralStandIn.lastShown().close()
        waitFor { "hide" in events }
        // A shown ad is no longer ready.
        assertFalse(rewarded.isAdReady())
        assertEquals(listOf("load", "show", "impression", "hide"), events)

        // After destroy the adapter reports nothing more, even when the user closes the ad.
        val interstitial = InterstitialFactory.create(context, "unit", "payload", extras("7", "8"), listener)
        interstitial.load()
        waitFor { interstitial.isAdReady() }
        interstitial.show(activity)
        // Seven entries: the rewarded ad's four, then load, show and impression of this
        // interstitial.
        waitFor { events.size == 7 }
        // Destroyed while on screen, so the close below must add nothing.
        interstitial.destroy()
        MintegralStandIn.lastShown().close()
        // Runs anything the close queued on the main looper, so a hide reported after destroy
        // would appear in the list.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("load", "show", "impression", "hide", "load", "show", "impression"), events)
    }
}
