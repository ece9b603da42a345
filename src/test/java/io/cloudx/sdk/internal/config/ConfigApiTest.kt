/*
 * Runs ConfigApi.fetchConfig against a LoopbackServer and checks three things: the request it
 * sends, how the JSON reply maps onto Config, and which CloudXErrorCode each failure produces. The
 * fetch helper queues canned replies, points the global CXDebugConfig.configEndpointOverride at
 * the server, and builds an API with RetryStrategy.None, so a failing reply is never retried.
 * tearDown closes the server and clears that override so it cannot leak into later tests.
 * adUnitsAreValidatedByFormat skips the network and parses CONFIG_JSON directly with jsonToConfig.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.LoopbackServer
import io.cloudx.sdk.internal.LoopbackServer.Reply
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.util.CXResult
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigApiTest {

    private val server = LoopbackServer()
    /**
     * A fixed device description; of its fields, only bundle is checked on the wire, in
     * configIsPostedWithTheAppKeyAndParsed.
     */
    private val request = ConfigRequest(
        bundle = "com.example.game", os = "android", osVersion = "14", deviceModel = "Pixel",
        deviceManufacturer = "Google", sdkVersion = "3.0.0", pluginVersion = null,
        advertisingId = "00000000-0000-0000-0000-000000000000", ifv = null, dnt = true, adapterMetadata = emptyList(),
    )

    @After
    fun tearDown() {
        // @After runs even when an assertion fails, so the server is always closed and the
        // override always reset.
        server.close()
        CXDebugConfig.configEndpointOverride = null
    }

    /**
     * Each call queues its replies, which the server hands out in order. runBlocking makes the
     * suspending fetch synchronous so its result can be asserted directly.
     */
    private fun fetch(vararg replies: Reply): CXResult<Config> {
        server.enqueue(*replies)
        CXDebugConfig.configEndpointOverride = server.url()
        val api = ConfigApi(RuntimeEnvironment.getApplication(), retry = RetryStrategy.None, httpClient = OkHttpClient())
        return runBlocking { api.fetchConfig("app-key-1", request) }
    }

    @Test
    fun configIsPostedWithTheAppKeyAndParsed() {
        val config = fetch(Reply(200, CONFIG_JSON)).requireSuccess()

        val sent = server.received.single()
        assertEquals("POST", sent.method)
        assertEquals("Bearer app-key-1", sent.headers["authorization"])
        assertEquals("com.example.game", JSONObject(sent.body).getString("bundle"))

        assertEquals("acc-1", config.accountId)
        assertEquals("http://127.0.0.1/auction", config.auctionEndpointUrl)
        // CONFIG_JSON has no ilrdEndpointUrl, so that optional field stays null instead of failing
        // the parse.
        assertNull(config.ilrdEndpointUrl)
        assertEquals("meta-app", config.bidders.getValue(AdNetwork.Meta).initData.getString("app_id"))
        // native-1 appears in the JSON but not among the keys, so that ad unit is left out while
        // the rest of the config still parses.
        assertEquals(setOf("banner-1", "rewarded-1"), config.adUnits.keys)
        val banner = config.adUnits.getValue("banner-1") as Config.AdUnit.Banner.Standard
        assertEquals(30_000, banner.refreshRateMillis)
        assertEquals(2, banner.bidRequestMaxRetries)
        val rewarded = config.adUnits.getValue("rewarded-1") as Config.AdUnit.Rewarded
        assertEquals(CloudXReward("coins", 5), rewarded.reward)
        // rewarded-1 has no bidRequestMaxRetries in the JSON, so it defaults to 0, unlike the
        // banner's explicit 2.
        assertEquals(0, rewarded.bidRequestMaxRetries)
        assertEquals(listOf(Config.GeoHeader("cloudfront-viewer-country-iso3", "country")), config.geoHeaders)
        assertEquals(true, config.metrics.networkCallsBidReqEnabled)
        // Only networkCallsBidReqEnabled is given; flags that are not specified stay null, not
        // false.
        assertNull(config.metrics.networkCallsGeoReqEnabled)
        // debug is absent from the JSON yet reads as false, while test is taken as given, 1.
        assertEquals(Config.DeviceConfig(test = 1, debug = false), config.deviceConfig)
        // The level name WARNING in the JSON is mapped to the matching CloudXLogLevel constant.
        assertEquals(CloudXLogLevel.WARNING, config.remoteLogConfig!!.minLevel)
        assertEquals(0.5, config.telemetryMetricsConfig.metrics.getValue("network_call_bid_req").sampleRate, 0.0)
    }

    @Test
    fun malformedConfigsFail() {
        assertEquals(CloudXErrorCode.NETWORK_INVALID_RESPONSE, fetch(Reply(200, "{not json")).failureOrNull()?.code)
        // Otherwise valid JSON without accountId still fails with the same code as unparseable
        // text, so accountId is required.
        val withoutAccount = JSONObject(CONFIG_JSON).apply { remove("accountId") }.toString()
        assertEquals(CloudXErrorCode.NETWORK_INVALID_RESPONSE, fetch(Reply(200, withoutAccount)).failureOrNull()?.code)
    }

    @Test
    fun httpStatusesMapToErrorCodes() {
        // Each status gets its own fetch with a single queued reply. 204 counts as no fill rather
        // than success, and 404, 429 and 503 each map to their own code.
        mapOf(
            404 to CloudXErrorCode.NETWORK_CLIENT_ERROR,
            429 to CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS,
            503 to CloudXErrorCode.NETWORK_SERVER_ERROR,
            204 to CloudXErrorCode.NO_FILL,
        ).forEach { (status, code) ->
            assertEquals("HTTP $status", code, fetch(Reply(status)).failureOrNull()?.code)
        }
    }

    @Test
    fun adUnitsAreValidatedByFormat() {
        val config = jsonToConfig(CONFIG_JSON).requireSuccess()
        assertEquals("rewarded-1", validateRewardedAdUnit(config, "rewarded-1").requireSuccess().id)
        assertEquals("banner-1", validateBannerAdUnit(config, "banner-1").requireSuccess().id)
        // An id that exists but belongs to another format fails with the same code as an id that
        // does not exist.
        assertEquals(CloudXErrorCode.INVALID_AD_UNIT, validateRewardedAdUnit(config, "banner-1").failureOrNull()?.code)
        assertEquals(CloudXErrorCode.INVALID_AD_UNIT, validateInterstitialAdUnit(config, "nope").failureOrNull()?.code)
    }

    private companion object {
        /**
         * Shared by the parsing tests. It holds three ad units, one of them native, and omits
         * ilrdEndpointUrl, rewarded's retries and deviceConfig.debug, so the parser's defaults are
         * exercised.
         */
        val CONFIG_JSON = """
            {
              "accountId": "acc-1", "organizationId": "org-1", "sessionId": "session-1", "appId": "app-1",
              "accountName": "Casino", "auctionEndpointUrl": "http://127.0.0.1/auction",
              "trackingEndpointUrl": "http://127.0.0.1/track", "winLossEndpointUrl": "http://127.0.0.1/winloss",
              "geoEndpointUrl": "http://127.0.0.1/geo",
              "bidders": [{"network": "meta", "initData": {"app_id": "meta-app"}}],
              "adUnits": [
                {"id": "banner-1", "type": "banner", "bidResponseTimeoutMillis": 1000,
                 "adapterLoadTimeoutMillis": 5000, "bidRequestMaxRetries": 2, "refreshRateMillis": 30000},
                {"id": "rewarded-1", "type": "rewarded", "bidResponseTimeoutMillis": 1000,
                 "adapterLoadTimeoutMillis": 5000, "reward": {"label": "coins", "amount": 5}},
                {"id": "native-1", "type": "native", "bidResponseTimeoutMillis": 1000, "adapterLoadTimeoutMillis": 5000}
              ],
              "trackers": ["bid.id"],
              "geoHeaders": [{"source": "cloudfront-viewer-country-iso3", "target": "country"}],
              "metrics": {"networkCallsBidReqEnabled": true},
              "deviceConfig": {"test": 1},
              "remoteLogConfig": {"minLevel": "WARNING"},
              "telemetryMetricsConfig": {"metrics": {"network_call_bid_req": {"sampleRate": 0.5}}}
            }
        """.trimIndent()
    }
}
