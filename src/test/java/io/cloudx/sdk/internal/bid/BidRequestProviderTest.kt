/*
 * Builds a real bid request with BidRequestProvider and checks the JSON it produces. Each test
 * writes a TCF consent string into the IAB shared preferences and passes a GeoInfo built from
 * header names and values. request() then wires a fresh privacy service, trackers and provider
 * around them and runs one call. Global key-values set in setUp show which personal data survives:
 * a refusing user for whom GDPR applies loses the hashed id, user data, advertising id and
 * latitude but keeps app data.
 */
package io.cloudx.sdk.internal.bid

import android.content.Context
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.geo.GeoInfo
import io.cloudx.sdk.internal.privacy.IabStrings
import io.cloudx.sdk.internal.privacy.IabTcfProvider
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.state.SdkKeyValueState
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryApi
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetrySdkContext
import io.cloudx.sdk.internal.tracker.PayloadBuilder
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.tracker.TrackingFieldResolver
import io.cloudx.sdk.internal.tracker.bulk.EventTrackerBulkApi
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.createIabSharedPreferences
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BidRequestProviderTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Cleared in setUp, so a TC string written by one test is never seen by the next.
     */
    private val prefs = createIabSharedPreferences(context)
    private val vendor = IabTcfProvider.CLOUDX_TCF_VENDOR_ID
    /**
     * Positional values the first test reads back: interstitial-1 becomes imp.tagid, acc-1 the
     * publisher id and 1500 the request's tmax.
     */
    private val params = BidRequestProvider.Params("interstitial-1", AdType.Interstitial, "acc-1", "key-1", "app-1", 1500)

    /**
     * Every request gets its Vungle bid token from this provider, under imp.ext.bidders.vungle.
     */
    private val vungleToken = object : CloudXAdapterBidRequestExtrasProvider {
        override suspend fun provideExtras(context: Context) = CXResult.Success(mapOf("bid_token" to "vungle-token"))
    }

    @Before
    fun setUp() {
        prefs.edit().clear().commit()
        // SdkKeyValueState is process-wide, so it is cleared here and again in tearDown to keep
        // the values below out of other tests.
        SdkKeyValueState.clear()
        SdkKeyValueState.hashedUserId = "hashed-user"
        SdkKeyValueState.userKeyValues["tier"] = "gold"
        SdkKeyValueState.appKeyValues["build"] = "beta"
    }

    @After
    fun tearDown() = SdkKeyValueState.clear()

    private fun request(geo: GeoInfo): JSONObject {
        val privacy = PrivacyService(context, geo)
        val session = SessionMetricsTracker()
        val resolver = TrackingFieldResolver(
            "session-1", "3.0.0", null, "phone", 4, "", { context.packageName }, emptyList(), JSONObject(), null, privacy
        )
        val payload = PayloadBuilder(
            "acc-1", "app-1", "key-1", "session-1", "3.0.0", null, context.packageName, "1.0",
            "Google", "Pixel", "14", { null }, session, resolver
        )
        val metrics = MetricsTracker("acc-1", Config.MetricsConfig(), payload, EventTrackerBulkApi(context, "http://127.0.0.1:9/"))
        val telemetry = MetricsTelemetryTracker(
            TelemetrySdkContext(
                "session-1", "acc-1", "org-1", context.packageName, "app-1", "3.0.0", null,
                "Android", null, "Google Pixel", "phone", "14", "", 1
            ),
            null,
            MetricsTelemetryApi(context, "key-1"),
        )
        // testMode = 1 shows up as the request's test field.
        val provider = BidRequestProvider(
            context, session, mapOf(AdNetwork.Vungle to vungleToken), geo, privacy, "session-1",
            metrics, telemetry, "unity-1.0", testMode = 1,
        )
        // The auction id passed here becomes the request's id.
        return runBlocking { provider(params, "auction-1") }
    }

    @Test
    fun requestCarriesTcfGppGeoAndBidTokens() {
        val tc = IabStrings.tcString(true, true, vendor, vendorConsent = true)
        // Stored under the standard IAB TCF key; the request's user.consent must equal this string
        // exactly.
        prefs.edit().putString("IABTCF_TCString", tc).commit()
        // There is no gdpr-applies entry, so gdpr comes out 0 even though a TC string is stored;
        // latitude 37.5 must reach device.geo.lat exactly.
        val geo = GeoInfo(
            emptyMap(),
            mapOf(
                "cloudfront-viewer-country-iso3" to "USA",
                "cloudfront-viewer-latitude" to "37.5",
                "cloudfront-viewer-longitude" to "-122.25",
            ),
            null,
        )

        val json = request(geo)

        assertEquals("auction-1", json.getString("id"))
        assertEquals(1500, json.getInt("tmax"))
        assertEquals(1, json.getInt("test"))
        val imp = json.getJSONArray("imp").getJSONObject(0)
        assertEquals("interstitial-1", imp.getString("tagid"))
        assertEquals(1, imp.getInt("instl"))
        assertEquals("vungle-token", imp.getJSONObject("ext").getJSONObject("bidders").getJSONObject("vungle").getString("bid_token"))
        assertEquals("acc-1", json.getJSONObject("app").getJSONObject("publisher").getString("id"))
        assertEquals(tc, json.getJSONObject("user").getString("consent"))
        val regs = json.getJSONObject("regs")
        assertEquals(0, regs.getInt("gdpr"))
        // The gpp string is a fixed prefix followed by the raw TC string.
        assertEquals("DBABMA~$tc", regs.getString("gpp"))
        assertEquals(2, regs.getJSONArray("gpp_sid").getInt(0))
        assertEquals(true, regs.getJSONObject("ext").getBoolean("has_user_consent"))
        assertEquals(37.5, json.getJSONObject("device").getJSONObject("geo").getDouble("lat"), 0.0)
    }

    @Test
    fun refusedConsentOfAnEuUserDropsPersonalData() {
        // Built with all three flags false, vendor consent included, for CloudX's vendor id.
        prefs.edit().putString("IABTCF_TCString", IabStrings.tcString(false, false, vendor, vendorConsent = false)).commit()
        // gdpr-applies true turns on regs.gdpr = 1, and with the refusing TC string
        // has_user_consent comes out false.
        val geo = GeoInfo(
            emptyMap(),
            mapOf("gdpr-applies" to "true", "cloudfront-viewer-latitude" to "48.8", "cloudfront-viewer-longitude" to "2.3"),
            null,
        )

        val json = request(geo)

        assertEquals(1, json.getJSONObject("regs").getInt("gdpr"))
        assertEquals(false, json.getJSONObject("regs").getJSONObject("ext").getBoolean("has_user_consent"))
        val userExt = json.getJSONObject("user").getJSONObject("ext")
        // The hashed id and the tier value set in setUp are dropped, while the app's build value
        // is kept.
        assertFalse(userExt.has("hashed_user_id"))
        assertEquals(0, userExt.getJSONObject("data").length())
        val device = json.getJSONObject("device")
        // The advertising id is replaced by the anonymous one, and latitude is left out of
        // device.geo.
        assertEquals(AdvertisingIdProvider.ANONYMOUS_ADVERTISING_ID, device.getString("ifa"))
        assertFalse(device.getJSONObject("geo").has("lat"))
        assertEquals("beta", json.getJSONObject("app").getJSONObject("ext").getJSONObject("data").getString("build"))
    }
}
