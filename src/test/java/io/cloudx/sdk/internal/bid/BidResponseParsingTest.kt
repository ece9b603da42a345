/*
 * Feeds bid response JSON through parseBidResponse and checks the parsed auction: which network
 * each seat maps to, how ranks are assigned, how CloudX bids are filtered by creative type, the
 * no-bid reason with its non-bids, and failure on malformed input. The parse helper routes every
 * reported message into errors. JUnit builds a new test instance for each method, so each test's
 * error count starts from zero.
 */
package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.renderer.CreativeType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BidResponseParsingTest {

    /**
     * Filled only by the callback in parse, so its size counts the problems parseBidResponse
     * reported during the current test.
     */
    private val errors = mutableListOf<String>()

    /**
     * The callback's second argument is ignored; only the message text is kept.
     */
    private fun parse(json: String) = parseBidResponse(json) { message, _ -> errors += message }

    @Test
    fun bidsKeepTheirRankOrRankByPosition() {
        val response = parse(
            """
            {"id": "auction-1", "seatbid": [
              {"seat": "meta", "bid": [{"id": "b1", "price": 1.5, "adm": "payload-1",
                "ext": {"cloudx": {"rank": 2, "adapter_extras": {"placement_id": "p-1"}}}}]},
              {"seat": "vungle", "bid": [{"id": "b2", "price": 0.7, "adm": "payload-2", "crid": "c-2"}]}
            ]}
            """
        ).requireSuccess()

        assertEquals("auction-1", response.auctionId)
        // Destructuring relies on seatBids keeping the JSON's seat order and on each seat here
        // holding exactly one bid, since single() throws otherwise.
        val (meta, vungle) = response.seatBids.map { it.bids.single() }
        assertEquals(AdNetwork.Meta, meta.adNetwork)
        assertEquals(2, meta.rank)
        assertEquals(1.5, meta.revenue, 0.0)
        assertEquals("p-1", meta.networkPlacement)
        assertEquals(AdNetwork.Vungle, vungle.adNetwork)
        // The vungle bid has no ext rank, yet its rank is 2: a bid without its own rank takes its
        // 1-based position, here the second seat.
        assertEquals(2, vungle.rank)
        assertEquals("c-2", vungle.creativeId)
        assertTrue(errors.isEmpty())
    }

    @Test
    fun cloudXBidWithoutKnownCreativeTypeIsDropped() {
        val response = parse(
            """
            {"id": "auction-2", "seatbid": [{"seat": "cloudx", "bid": [
              {"id": "b1", "price": 2.0, "adm": "<html/>"},
              {"id": "b2", "price": 1.0, "adm": "<html/>", "ext": {"cloudx": {"creative_type": "gif"}}},
              {"id": "b3", "price": 0.5, "adm": "<html/>", "ext": {"cloudx": {"creative_type": "mraid"}}}
            ]}]}
            """
        ).requireSuccess()

        val kept = response.seatBids.single().bids.single()
        assertEquals("b3", kept.id)
        assertEquals(CreativeType.MRAID, kept.creativeType)
        // b3 keeps rank 3, its position among all three bids, even though the two bids before it
        // were dropped.
        assertEquals(3, kept.rank)
        // One error for b1, which has no creative_type at all, and one for b2, whose type gif is
        // not known.
        assertEquals(2, errors.size)
    }

    @Test
    fun noBidAnswerCarriesReasonAndNonBids() {
        val response = parse(
            """{"id": "auction-3", "nbr": 2,
                "ext": {"seatnonbid": [{"seat": "inmobi", "nonbid": [{"impid": "1", "statuscode": 301}]}]}}"""
        ).requireSuccess()

        assertTrue(response.seatBids.isEmpty())
        assertEquals(2, response.nbr)
        assertEquals(SeatNonBid("inmobi", listOf(NonBid("1", 301))), response.seatNonBids.single())
        // A response without an nbr field gives a null reason rather than a default number.
        assertNull(parse("""{"id": "auction-4"}""").requireSuccess().nbr)
    }

    @Test
    fun malformedResponseIsInvalid() {
        assertEquals(CloudXErrorCode.NETWORK_INVALID_RESPONSE, parse("{").failureOrNull()?.code)
        assertEquals(
            CloudXErrorCode.NETWORK_INVALID_RESPONSE,
            parse("""{"id": "a", "seatbid": [{"seat": "meta", "bid": [{"id": "b"}]}]}""").failureOrNull()?.code
        )
        // Both failures, the truncated JSON and the bid holding only an id, are also reported
        // through the callback.
        assertEquals(2, errors.size)
    }
}
