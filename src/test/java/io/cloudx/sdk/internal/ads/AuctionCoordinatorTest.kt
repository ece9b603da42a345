/*
 * Runs loadInRankOrder over fake adapter delegates whose load behaviour each test scripts. Each
 * fake records whether it was destroyed, so a test can tell which losers were cleaned up. The
 * failing fake leaves its error in lastErrorEvent for the outcome to report.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.ads.AdTestTrackers.Companion.bid
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The auction tries the bids' adapters in rank order until one loads. */
@RunWith(RobolectricTestRunner::class)
class AuctionCoordinatorTest {

    /**
     * The load lambda runs with the fake as its receiver, so it can set lastErrorEvent before
     * reporting failure.
     */
    private class FakeDelegate(private val loads: suspend FakeDelegate.() -> Boolean) : CXAdapterDelegate {
        override val lastErrorEvent = MutableStateFlow<CloudXError?>(null)
        var isDestroyed = false
        override suspend fun load(): Boolean = loads()
        override fun destroy() { isDestroyed = true }
        override val networkName = "CloudX"
        override val adUnitId = "unit"
        override val placement: String? = null
        override val networkPlacement: String? = null
        override val revenue = 1.0
        override val adFormat = CloudXAdFormat.INTERSTITIAL
    }

    /**
     * Ranks follow argument order starting at 1, so the fourth delegate gets bid-4; each
     * RankedBid's factory returns the given fake.
     */
    private fun ranked(vararg delegates: FakeDelegate) =
        delegates.mapIndexed { index, delegate -> RankedBid(bid(index + 1)) { delegate } }

    private fun failing() = FakeDelegate {
        lastErrorEvent.value = CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError()
        false
    }

    @Test
    fun fallsToTheNextBidWhenAnAdapterFailsOrTimesOut() = runBlocking {
        val failed = failing()
        // Never returns, so only the 200 ms adapter timeout ends it.
        val timedOut = FakeDelegate { awaitCancellation() }
        val loaded = FakeDelegate { true }
        val lower = FakeDelegate { true }

        // Ranks 1 and 2 fail, in that order, rank 3 wins, and rank 4 comes back as outbid rather
        // than failed.
        val outcome = loadInRankOrder("a1", ranked(failed, timedOut, loaded, lower), adapterTimeoutMillis = 200)

        assertSame(loaded, outcome.winner?.delegate)
        assertEquals(
            listOf(CloudXErrorCode.ADAPTER_NO_FILL, CloudXErrorCode.ADAPTER_TIMEOUT),
            outcome.failedBids.map { it.error.code }
        )
        assertEquals(listOf("bid-4"), outcome.outbidBids.map { it.id })
        assertTrue(failed.isDestroyed && timedOut.isDestroyed && !loaded.isDestroyed)
    }

    @Test
    fun noFillWhenNoAdapterLoads() = runBlocking {
        val outcome = loadInRankOrder("a1", ranked(failing(), failing()), adapterTimeoutMillis = 200)
        assertNull(outcome.winner)
        assertEquals(2, outcome.failedBids.size)
        // The overall error is NO_FILL, not the adapters' ADAPTER_NO_FILL, and an empty bid list
        // gives the same.
        assertEquals(CloudXErrorCode.NO_FILL, outcome.error?.code)

        val noBids = loadInRankOrder("a2", ranked(), adapterTimeoutMillis = 200)
        assertEquals(CloudXErrorCode.NO_FILL, noBids.error?.code)
    }
}
