package io.cloudx.adapter

import android.os.Looper
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.standin.CloudXStandInServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Records adapter callbacks in order into [list], as "load", "show", "impression", "click", "hide",
 * "reward 100 coins" and "error ADAPTER_NO_FILL". One instance serves as any kind of adapter's listener.
 */
class AdapterEvents(val list: MutableList<String> = mutableListOf()) :
    CloudXInterstitialAdapterListener, CloudXRewardedAdapterListener, CloudXAdViewAdapterListener {
    var lastError: CloudXError? = null
    override fun onLoad() { list += "load" }
    override fun onShow() { list += "show" }
    override fun onImpression() { list += "impression" }
    override fun onClick() { list += "click" }
    override fun onHide() { list += "hide" }
    override fun onUserRewarded(reward: CloudXReward) { list += "reward ${reward.amount} ${reward.label}" }
    override fun onError(error: CloudXError) { list += "error ${error.code}"; lastError = error }
}

/**
 * Records a CloudX rewarded ad's callbacks in order into [list], as "loaded Meta placement-1", "displayed",
 * "clicked", "rewarded 100 coins", "hidden" and "load failed NO_FILL".
 */
class RewardedEvents(private val list: MutableList<String>) : CloudXRewardedListener {
    override fun onAdLoaded(cloudXAd: CloudXAd) { list += "loaded ${cloudXAd.networkName} ${cloudXAd.networkPlacement}" }
    override fun onAdLoadFailed(cloudXAdUnitId: String, cloudXError: CloudXError) { list += "load failed ${cloudXError.code}" }
    override fun onAdDisplayed(cloudXAd: CloudXAd) { list += "displayed" }
    override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) { list += "display failed ${cloudXError.code}" }
    override fun onAdHidden(cloudXAd: CloudXAd) { list += "hidden" }
    override fun onAdClicked(cloudXAd: CloudXAd) { list += "clicked" }
    override fun onUserRewarded(cloudXAd: CloudXAd, reward: CloudXReward) { list += "rewarded ${reward.amount} ${reward.label}" }
}

/** What the last bid request the stand-in server received carried for [network] (imp.ext.bidders). */
fun CloudXStandInServer.lastBidderExtras(network: String): JSONObject =
    JSONObject(received("/auction").last().body).getJSONArray("imp").getJSONObject(0)
        .getJSONObject("ext").getJSONObject("bidders").getJSONObject(network)

/** Runs the main looper until [done] holds (at most 10 s), while the SDK's network work runs on its own threads. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    assertTrue("timed out", done())
}

/**
 * Starts the stand-in CloudX server, points the SDK's config endpoint at it and initialises CloudX
 * with the casino app key, asserting it succeeds. The caller closes the returned server.
 */
fun startCloudXOnStandInServer(): CloudXStandInServer {
    val server = CloudXStandInServer().start()
    CXDebugConfig.configEndpointOverride = server.configUrl
    var outcome: String? = null
    CloudX.initialize(RuntimeEnvironment.getApplication(), CloudXInitializationConfiguration.builder("cx-casino-app-key").build(),
        object : CloudXInitializationListener {
            override fun onInitialized() { outcome = "initialized" }
            override fun onInitializationFailed(cloudXError: CloudXError) { outcome = "init failed ${cloudXError.code}" }
        })
    waitFor { outcome != null }
    assertEquals("initialized", outcome)
    return server
}
