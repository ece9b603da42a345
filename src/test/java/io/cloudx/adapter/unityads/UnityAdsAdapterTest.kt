/*
 * Checks the Unity Ads adapter end to end through CloudX on CloudXStandInServer, then directly
 * through InterstitialFactory, RewardedFactory and BannerFactory, with UnityAdsStandIn exposing
 * what was passed to Unity Ads and the ad it shows. Each direct test builds its own AdapterEvents,
 * so its list holds only the reports of the adapters given it. initializeUnityAds returns the
 * failure code or null, and tests that load call it first; one test clears the Initializer's saved
 * success by reflection to reach the extras check. Expiry is tested by advancing the main looper's
 * clock, not by waiting.
 */
package io.cloudx.adapter.unityads

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.View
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
import io.cloudx.sdk.internal.util.CXResult
import com.unity3d.ads.UnityAdsError
import com.unity3d.ads.UnityAdsStandIn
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
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean

/** Unity Ads through its adapter: the job through the SDK, then the adapter's own rules. */
@RunWith(RobolectricTestRunner::class)
class UnityAdsAdapterTest {

    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The reward handed to adapters created directly in these tests.
     */
    private val reward = CloudXReward("coins", 100)

    private fun extras(placementId: String?) = Bundle().apply { placementId?.let { putString("placement_id", it) } }

    /** Initialises Unity Ads through the adapter's Initializer, as the SDK does at its start. */
    private fun initializeUnityAds(serverExtras: Bundle = Bundle().apply { putString("game_id", "5893011") }): CloudXErrorCode? {
        var done = false
        var error: CloudXErrorCode? = null
        CoroutineScope(Dispatchers.Main).launch {
            error = (Initializer.initialize(app, serverExtras, false) as? CXResult.Failure)?.error?.code
            done = true
        }
        waitFor { done }
        return error
    }

    /**
     * Waits for the first report, load or error, without asserting which; callers check the list
     * themselves.
     */
    private fun loadedInterstitial(events: AdapterEvents) = InterstitialFactory
        .create(app, "unit", "payload", extras("Interstitial_Android"), events)
        .also { it.load(); waitFor { events.list.isNotEmpty() } }

    @Test
    fun rewardedAdWonByUnityAdsRunsThroughTheSdk() {
        CloudX.setHasUserConsent(true)
        CloudX.setDoNotSell(true)
        // use closes the server even when an assertion inside fails.
        startCloudXOnStandInServer().use { server ->
            assertEquals("5893011", UnityAdsStandIn.lastInitialization().gameId)
            // Consent true arrives as gdpr.consent true, and do-not-sell true as privacy.consent
            // false.
            assertEquals(mapOf("gdpr.consent" to true, "privacy.consent" to false), UnityAdsStandIn.metaData())
            // Read back with no waiting, so the new consent reaches Unity Ads' metadata before
            // this call returns.
            CloudX.setHasUserConsent(false)
            assertEquals(false, UnityAdsStandIn.metaData()["gdpr.consent"])

            val events = mutableListOf<String>()
            val ad = CloudX.createRewarded(activity, "unityads-rewarded")
            ad.listener = RewardedEvents(events)
            ad.load()
            waitFor { events.isNotEmpty() }
            // single() also checks that loading produced exactly one report.
            assertEquals("loaded Unity Ads Rewarded_Android", events.single())
            // The bid_token sent in the auction request is the token UnityAdsStandIn hands out.
            assertEquals(UnityAdsStandIn.token(), server.lastBidderExtras("unityads").getString("bid_token"))

            ad.show(activity)
            waitFor { "displayed" in events }
            UnityAdsStandIn.lastShown().click()
            // No close() follows complete(), yet hidden arrives, so completion alone ends the ad.
            UnityAdsStandIn.lastShown().complete()
            waitFor { "hidden" in events }
            assertEquals(listOf("displayed", "clicked", "rewarded 100 coins", "hidden"), events.drop(1))
            ad.destroy()
        }
    }

    @Test
    fun unityAdsErrorsMapToCloudXCodesKeepingTheRawCode() {
        assertEquals(null, initializeUnityAds())
        val events = AdapterEvents()
        // An empty bid payload fails inside Unity Ads as ADAPTER_NO_FILL, and the message keeps
        // the raw code after the [Unity Ads] prefix.
        InterstitialFactory.create(app, "unit", "", extras("Interstitial_Android"), events).load()
        waitFor { events.list.isNotEmpty() }
        assertEquals(listOf("error ADAPTER_NO_FILL"), events.list)
        assertTrue(events.lastError!!.message!!.startsWith("[Unity Ads] error 52100: "))

        val codes = mapOf(
            52005 to CloudXErrorCode.ADAPTER_NO_CONNECTION,
            52104 to CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION,
            52200 to CloudXErrorCode.ADAPTER_AD_EXPIRED,
            12345 to CloudXErrorCode.ADAPTER_INTERNAL_ERROR,
        )
        // Each raw code maps through toCloudXError; 12345, having no mapping, becomes
        // ADAPTER_INTERNAL_ERROR.
        codes.forEach { (code, expected) -> assertEquals(expected, UnityAdsError(code, "x").toCloudXError().code) }
    }

    @Test
    fun missingOrEmptyIdsInServerExtrasAreInvalidServerExtras() {
        // A successful start makes later initialize calls return at once: clear it to reach the check.
        (Initializer::class.java.getDeclaredField("initialized").apply { isAccessible = true }.get(null) as AtomicBoolean)
            .set(false)
        // An empty Bundle has no game_id and fails; the default extras then succeed again, leaving
        // Unity Ads started for the loads below.
        assertEquals(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS, initializeUnityAds(Bundle()))
        assertEquals(null, initializeUnityAds())

        val container = object : CloudXAdViewAdapterContainer {
            // Fails the test if any banner gets as far as being added.
            override fun onAdd(bannerView: View) = throw AssertionError("no banner expected")
            override fun onRemove(bannerView: View) = Unit
        }
        // A missing placement_id and an empty one must both be rejected by all three adapter
        // kinds.
        for (placement in listOf(null, "")) {
            val events = AdapterEvents()
            InterstitialFactory.create(app, "unit", "payload", extras(placement), events).load()
            RewardedFactory.create(app, "unit", "payload", extras(placement), reward, events).load()
            BannerFactory.create(app, "unit", container, "payload", extras(placement), CloudXAdViewSize.Standard, events).load()
            // Runs anything the adapters queued on the main looper before the list is read.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(List(3) { "error ADAPTER_INVALID_SERVER_EXTRAS" }, events.list)
        }
    }

    @Test
    fun showBeforeLoadOrAfterExpiryIsNotReady() {
        assertEquals(null, initializeUnityAds())
        val events = AdapterEvents()
        val rewarded = RewardedFactory.create(app, "unit", "payload", extras("Rewarded_Android"), reward, events)
        // Never loaded, so show reports ADAPTER_AD_NOT_READY at once, before any looper work.
        rewarded.show(activity)
        assertEquals(listOf("error ADAPTER_AD_NOT_READY"), events.list)

        // Reuses the listener with its list cleared.
        val interstitial = loadedInterstitial(events.apply { list.clear() })
        assertTrue(interstitial.isAdReady())
        // Advances the main looper's clock by the ad's lifetime and runs what falls due, after
        // which the loaded ad counts as expired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UnityAdsStandIn.AD_LIFETIME_MS))
        assertFalse("expired unshown", interstitial.isAdReady())
        interstitial.show(activity)
        shadowOf(Looper.getMainLooper()).idle()
        // The expired ad is never shown, so the list holds only its load and the not-ready error.
        assertEquals(listOf("load", "error ADAPTER_AD_NOT_READY"), events.list)
    }

    @Test
    fun eachShowHidesOnceAndAFailedShowDoesNotHide() {
        assertEquals(null, initializeUnityAds())
        val events = AdapterEvents()
        val interstitial = loadedInterstitial(events)
        interstitial.show(activity)
        shadowOf(Looper.getMainLooper()).idle()
        // Closing the shown ad produces its single hide.
        UnityAdsStandIn.lastShown().close()
        // A Unity Ads ad shows once, so the adapter drops the shown ad: a second show is not ready.
        interstitial.show(activity)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("load", "show", "impression", "hide", "error ADAPTER_AD_NOT_READY"), events.list)

        val rewardedEvents = AdapterEvents()
        // A separate AdapterEvents keeps the rewarded ad's list apart from the interstitial's.
        val rewarded = RewardedFactory.create(app, "unit", "payload", extras("Rewarded_Android"), reward, rewardedEvents)
        rewarded.load()
        waitFor { rewardedEvents.list.isNotEmpty() }
        rewarded.show(activity)
        shadowOf(Looper.getMainLooper()).idle()
        UnityAdsStandIn.lastShown().close()
        assertEquals("closed early: a hide without reward", listOf("load", "show", "impression", "hide"), rewardedEvents.list)
    }
}
