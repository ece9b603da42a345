/*
 * Checks the InMobi adapter two ways: end to end, where CloudX starts against CloudXStandInServer,
 * picks InMobi for a rewarded ad and relays the shown ad's callbacks, and directly, by creating
 * adapters through InterstitialFactory and RewardedFactory. Every callback lands in the shared
 * events list as the strings AdapterEvents and RewardedEvents produce, so each test asserts on
 * that list in order. resetSdk clears InMobiSdk's initialisation before each test, and direct
 * tests that need a started SDK call initialize before creating adapters.
 */
package io.cloudx.adapter.inmobi

import android.app.Activity
import android.os.Bundle
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiAdRequestStatus.StatusCode
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.compliance.InMobiPrivacyCompliance
import com.inmobi.sdk.InMobiSdk
import io.cloudx.adapter.AdapterEvents
import io.cloudx.adapter.RewardedEvents
import io.cloudx.adapter.startCloudXOnStandInServer
import io.cloudx.adapter.waitFor
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.util.CXResult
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

/** InMobi through its stand-in SDK: the job through CloudX, then the adapter's own rules. */
@RunWith(RobolectricTestRunner::class)
class InMobiAdapterTest {

    private val context get() = RuntimeEnvironment.getApplication()
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    private val events = mutableListOf<String>()
    /**
     * One listener serves every adapter a test creates, so their reports interleave in events in
     * the order they happen.
     */
    private val listener = AdapterEvents(events)

    /** Initialises InMobi through the adapter's Initializer, the way the SDK does. */
    private fun initialize(initData: Bundle): CXResult<Unit> {
        var result: CXResult<Unit>? = null
        // The coroutine runs on Dispatchers.Main; waitFor idles the main looper until the
        // coroutine has stored result.
        CoroutineScope(Dispatchers.Main).launch { result = Initializer.initialize(context, initData, false) }
        waitFor { result != null }
        return result!!
    }

    /** The stand-in SDK keeps its initialisation for the process; each test starts from an uninitialised SDK. */
    @Before
    fun resetSdk() {
        // Reflection with a null receiver because the field is static; a renamed field fails every
        // test here with NoSuchFieldException.
        InMobiSdk::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
    }

    private val accountData = Bundle().apply { putString("accountId", "4028cb8b2c3a0b45012c406824e800ba") }

    private fun placement(id: String?) = Bundle().apply { id?.let { putString("placement_id", it) } }

    @Test
    fun rewardedAdWonByInMobiPlaysThroughCloudX() {
        // Both flags are set before CloudX starts, and the assertions below read them back on the
        // InMobi side: consent as gdpr_consent_available true, do-not-sell as isDoNotSell true.
        CloudX.setHasUserConsent(true)
        CloudX.setDoNotSell(true)
        val server = startCloudXOnStandInServer()
        // The account id reaches InMobiSdk through CloudX's initialisation, with the same value
        // the direct tests pass in accountData.
        assertEquals("4028cb8b2c3a0b45012c406824e800ba", InMobiSdk.getAccountId())
        assertEquals("cloudx", Initializer.partnerName)
        assertEquals(true, InMobiSdk.getPartnerGDPRConsent().getBoolean("gdpr_consent_available"))
        assertEquals(true, InMobiPrivacyCompliance.isDoNotSell())

        val ad = CloudX.createRewarded(activity, "inmobi-rewarded")
        ad.listener = RewardedEvents(events)
        ad.load()
        // The first entry is either RewardedEvents' loaded line or its load-failed line; the
        // assertion on last() tells which arrived.
        waitFor { events.isNotEmpty() }
        assertEquals("loaded InMobi 1719283746504", events.last())

        ad.show(activity, "level-end", null)
        waitFor { "displayed" in events }
        // The ad the adapter showed; click, complete and close replay a user watching it to the
        // end, in that order.
        val shown = InMobiInterstitial.lastShown()
        shown.click()
        shown.complete()
        shown.close()
        waitFor { "hidden" in events }
        // drop(1) removes the loaded line, and complete yields the reward line before close yields
        // hidden.
        assertEquals(listOf("displayed", "clicked", "rewarded 250 coins", "hidden"), events.drop(1))
        ad.destroy()
        server.close()
    }

    @Test
    fun inMobiStatusCodesMapToCloudXErrorsKeepingCodeAndMessage() {
        assertEquals(CloudXErrorCode.ADAPTER_NO_FILL, InMobiAdRequestStatus(StatusCode.NO_FILL).convertToCloudXError().code)
        assertEquals(CloudXErrorCode.ADAPTER_TIMEOUT, InMobiAdRequestStatus(StatusCode.REQUEST_TIMED_OUT).convertToCloudXError().code)
        assertEquals(CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE, InMobiAdRequestStatus(StatusCode.REPETITIVE_LOAD).convertToCloudXError().code)
        // NO_ERROR passed as a failure still becomes ADAPTER_INTERNAL_ERROR.
        assertEquals(CloudXErrorCode.ADAPTER_INTERNAL_ERROR, InMobiAdRequestStatus(StatusCode.NO_ERROR).convertToCloudXError().code)
        // The message keeps the status code's name and InMobi's own text, as [InMobi] code=NAME,
        // message=TEXT.
        assertEquals("[InMobi] code=NO_FILL, message=no fill", InMobiAdRequestStatus(StatusCode.NO_FILL).convertToCloudXError().message)

        // An empty bid payload fails inside InMobi, and the failure arrives mapped.
        assertTrue(initialize(accountData) is CXResult.Success)
        // This error comes back from InMobi after load() returns, so waitFor is needed, unlike the
        // validation failures in the next test.
        RewardedFactory.create(context, "unit", "", placement("1719283746504"), CloudXReward("coins", 1), listener).load()
        waitFor { events.isNotEmpty() }
        assertEquals(listOf("error ${CloudXErrorCode.ADAPTER_INTERNAL_ERROR}"), events)
    }

    @Test
    fun missingAccountIdOrBadPlacementIdIsInvalidServerExtras() {
        // An empty Bundle lacks accountId; if initialisation succeeded instead, the cast itself
        // would fail the test.
        val failure = initialize(Bundle()) as CXResult.Failure
        assertEquals(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS, failure.error.code)

        assertTrue(initialize(accountData) is CXResult.Success)
        // These three loads fail on their placement_id: missing, not a number, and zero. The
        // assertion follows with no waiting, so each error is reported before load() returns.
        InterstitialFactory.create(context, "unit", "payload", placement(null), listener).load()
        RewardedFactory.create(context, "unit", "payload", placement("abc"), CloudXReward("coins", 1), listener).load()
        RewardedFactory.create(context, "unit", "payload", placement("0"), CloudXReward("coins", 1), listener).load()
        assertEquals(List(3) { "error ${CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS}" }, events)
    }

    @Test
    fun showBeforeLoadReportsAdNotReady() {
        val interstitial = InterstitialFactory.create(context, "unit", "payload", placement("1719283746503"), listener)
        val rewarded = RewardedFactory.create(context, "unit", "payload", placement("1719283746504"), CloudXReward("coins", 1), listener)
        assertFalse(interstitial.isAdReady() || rewarded.isAdReady())
        // Nothing was loaded, so each show() reports ADAPTER_AD_NOT_READY at once, before the
        // assertion that follows without waiting.
        interstitial.show(activity)
        rewarded.show(activity)
        assertEquals(List(2) { "error ${CloudXErrorCode.ADAPTER_AD_NOT_READY}" }, events)
    }
}
