package io.cloudx.adapter.mintegral

import android.content.Context
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.out.MBBidRewardVideoHandler

/**
 * One Mintegral handler per placement and unit ID for the whole process, as Mintegral asks:
 * every interstitial or rewarded adapter of the same IDs shares it, and the adapter that loads
 * last sets its listener. Handlers are never released; they live as long as the process.
 */
internal object MintegralHandlerCache {

    private val interstitialHandlers = mutableMapOf<Pair<String, String>, MBBidNewInterstitialHandler>()
    private val rewardedHandlers = mutableMapOf<Pair<String, String>, MBBidRewardVideoHandler>()

    /**
     * Handlers are built with the application context, so the cache never holds an activity.
     */
    @Synchronized
    fun getOrCreateInterstitialHandler(
        context: Context,
        placementId: String,
        unitId: String
    ): MBBidNewInterstitialHandler = interstitialHandlers.getOrPut(placementId to unitId) {
        MBBidNewInterstitialHandler(context.applicationContext, placementId, unitId)
    }

    @Synchronized
    fun getOrCreateRewardedHandler(
        context: Context,
        placementId: String,
        unitId: String
    ): MBBidRewardVideoHandler = rewardedHandlers.getOrPut(placementId to unitId) {
        MBBidRewardVideoHandler(context.applicationContext, placementId, unitId)
    }
}
