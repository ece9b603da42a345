/*
 * Checks the Meta adapter through CloudX and then directly: the end-to-end test starts CloudX on
 * CloudXStandInServer, loads and shows a rewarded ad and checks what Meta's SDK was given, while
 * the others construct MetaInterstitialAdapter, MetaRewardedAdapter and MetaBannerAdapter
 * themselves. Reports from every adapter a test builds land in the shared events list, so
 * assertions read their exact order. Direct tests drive the main looper with idle() rather than
 * waitFor, so they see only work queued there.
 */
package io.cloudx.adapter.meta

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.View
import com.facebook.ads.AdError
import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.AudienceNetworkStandIn
import com.facebook.ads.BidderTokenProvider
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Meta Audience Network through its stand-in SDK: the job through CloudX, then the adapter's own rules. */
@RunWith(RobolectricTestRunner::class)
class MetaAdapterTest {

    private val context get() = RuntimeEnvironment.getApplication()
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    private val events = mutableListOf<String>()
    private val listener = AdapterEvents(events)

    /**
     * Runs the tasks queued on the main looper now, without polling for other threads as waitFor
     * does.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun placement(id: String?) = Bundle().apply { id?.let { putString("placement_id", it) } }

    @Test
    fun rewardedAdWonByMetaPlaysThroughCloudX() {
        val server = startCloudXOnStandInServer()
        // CloudX hands Meta every placement id from its configuration at initialisation, in this
        // order.
        assertEquals(
            listOf("casino_meta_banner", "casino_meta_mrec", "meta-interstitial", "casino_meta_rewarded"),
            AudienceNetworkAds.getPlacementIds()
        )
        assertEquals("CLOUDX_3.0.0:6.20.0", AudienceNetworkAds.getMediationService())
        assertTrue("the config's test device turns on Meta's test mode", AdSettings.isTestMode())

        val ad = CloudX.createRewarded(activity, "meta-rewarded")
        ad.listener = RewardedEvents(events)
        ad.load()
        waitFor { events.isNotEmpty() }
        assertEquals("loaded Meta casino_meta_rewarded", events.last())
        // The token from BidderTokenProvider travels in the auction request under
        // imp.ext.bidders.meta as bidder_token.
        assertEquals(BidderTokenProvider.getBidderToken(context), server.lastBidderExtras("meta").getString("bidder_token"))

        ad.show(activity, "level-end", null)
        waitFor { "displayed" in events }
        // lastShown() is looked up on each call; all three act on the ad just shown, in user
        // order: click, complete, close.
        AudienceNetworkStandIn.lastShown().click()
        AudienceNetworkStandIn.lastShown().complete()
        AudienceNetworkStandIn.lastShown().close()
        waitFor { "hidden" in events }
        // drop(1) skips the loaded line; the 100-coin reward arrives between clicked and hidden.
        assertEquals(listOf("displayed", "clicked", "rewarded 100 coins", "hidden"), events.drop(1))
        ad.destroy()
        server.close()
    }

    @Test
    fun metaErrorsMapByCodeAndAnEmptyBidPayloadIsNoFill() {
        assertEquals(CloudXErrorCode.ADAPTER_NO_CONNECTION, toCloudXError(AdError(AdError.NETWORK_ERROR_CODE, "")).code)
        assertEquals(CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE, toCloudXError(AdError(AdError.LOAD_TOO_FREQUENTLY_ERROR_CODE, "")).code)
        assertEquals(CloudXErrorCode.ADAPTER_TIMEOUT, toCloudXError(AdError(AdError.INTERSTITIAL_AD_TIMEOUT, "")).code)
        // A code with no mapping becomes ADAPTER_INTERNAL_ERROR, and its message keeps Meta's code
        // and text as [Meta] error CODE: TEXT.
        val unknown = toCloudXError(AdError(9999, "Something broke"))
        assertEquals(CloudXErrorCode.ADAPTER_INTERNAL_ERROR, unknown.code)
        assertEquals("[Meta] error 9999: Something broke", unknown.message)
        // A null AdError maps too, to ADAPTER_INTERNAL_ERROR.
        assertEquals(CloudXErrorCode.ADAPTER_INTERNAL_ERROR, toCloudXError(null).code)

        // The empty Bundle carries no placement_id, yet the failure reported is ADAPTER_NO_FILL
        // from the empty payload, not an extras error.
        MetaInterstitialAdapter(context, "meta-interstitial", Bundle(), "", listener).load()
        idle()
        assertEquals(listOf("error ${CloudXErrorCode.ADAPTER_NO_FILL}"), events)
    }

    @Test
    fun missingPlacementIdFailsTheLoadWithoutTouchingTheContainer() {
        // Records onAdd and onRemove, so the assertion shows neither ran for a banner that fails
        // validation.
        val container = object : CloudXAdViewAdapterContainer {
            override fun onAdd(bannerView: View) { events += "added" }
            override fun onRemove(bannerView: View) { events += "removed" }
        }
        // An empty placement_id is rejected like the missing one in the rewarded adapter below.
        MetaBannerAdapter(context, "meta-banner", container, placement(""), "{}", CloudXAdViewSize.Standard, listener).load()
        MetaRewardedAdapter(context, "meta-rewarded", placement(null), "{}", CloudXReward("coins", 1), listener).load()
        idle()
        val invalid = "error ${CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS}"
        assertEquals(listOf(invalid, invalid), events)
    }

    @Test
    fun showBeforeLoadReportsNotReady() {
        val interstitial = MetaInterstitialAdapter(context, "meta-interstitial", Bundle(), "{}", listener)
        val rewarded = MetaRewardedAdapter(context, "meta-rewarded", placement("casino_meta_rewarded"), "{}", CloudXReward("coins", 1), listener)
        assertFalse(interstitial.isAdReady())
        // Neither adapter was loaded, so each show reports ADAPTER_AD_NOT_READY; no idle() runs
        // before the assertion, so both reports are made inside show().
        interstitial.show(activity)
        rewarded.show(activity)
        val notReady = "error ${CloudXErrorCode.ADAPTER_AD_NOT_READY}"
        assertEquals(listOf(notReady, notReady), events)
    }

    @Test
    fun closingAShownAdHidesItOnceThoughItsActivityEndsToo() {
        val interstitial = MetaInterstitialAdapter(context, "meta-interstitial", Bundle(), "{}", listener)
        // With payload "{}" and an empty Bundle the interstitial loads; each idle() lets queued
        // main-looper work run before the next step.
        interstitial.load()
        idle()
        assertTrue(interstitial.isAdReady())
        interstitial.show(activity)
        idle()
        AudienceNetworkStandIn.lastShown().close()
        idle()
        // Exactly one hide follows close, with no click or reward since the ad was only closed.
        assertEquals(listOf("load", "show", "impression", "hide"), events)

        // The same listener is reused, so the list is cleared to check the rewarded adapter on its
        // own.
        events.clear()
        val rewarded = MetaRewardedAdapter(context, "meta-rewarded", placement("casino_meta_rewarded"), "{}", CloudXReward("coins", 1), listener)
        rewarded.load()
        idle()
        rewarded.show(activity)
        idle()
        AudienceNetworkStandIn.lastShown().close()
        idle()
        // No reward line: the rewarded ad was closed without complete().
        assertEquals(listOf("load", "show", "impression", "hide"), events)
    }
}
