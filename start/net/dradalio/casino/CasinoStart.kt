/*
 * Runs the app end to end as a single Robolectric test and prints what each step produced, with no
 * assertions. It idles the main looper so the Application's posted MoEngage setup runs, feeds a
 * token and a data message through the Firebase service and launches the launcher activity. It
 * then calls PtwMoEngageInAppBridge as the game's C# side does, and offsets and then fixes the
 * in-app view. playCloudX drives the CloudX SDK through JniBridge with a CloudXExample, whose
 * server records every request, while networkUser acts on the ads the network SDK classes report
 * as last shown. Each section reads state left by the one before, so their order matters.
 */
package net.dradalio.casino

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.google.firebase.messaging.RemoteMessage
import com.moengage.core.MoEngage
import com.moengage.firebase.MoEFireBaseHelper
import com.moengage.inapp.MoEInAppHelper
import com.unity3d.player.UnityPlayer
import com.facebook.ads.AudienceNetworkStandIn
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.compliance.InMobiPrivacyCompliance
import com.inmobi.sdk.InMobiSdk
import com.mbridge.msdk.MintegralStandIn
import com.unity3d.ads.UnityAdsStandIn
import com.vungle.ads.VungleAds
import com.vungle.ads.VunglePrivacySettings
import com.vungle.ads.VungleStandIn
import io.cloudx.sdk.internal.jni_bridge.JniBridge
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * The start command: Robolectric creates [PtwCasinoApplication] and the launcher activity from the
 * manifest, then a short example plays the game's C# side and prints what MoEngage received.
 */
@RunWith(RobolectricTestRunner::class)
class CasinoStart {

    private val mainLooper get() = shadowOf(Looper.getMainLooper())

    @Test
    fun start() {
        println("== app started: ${BuildConfig.APPLICATION_ID} ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        // Runs the MoEngage initialisation the Application posted; getDefaultInstance below
        // depends on it.
        mainLooper.idle()
        val builder = MoEngage.getDefaultInstance().builder
        println("MoEngage initialised: workspaceId=${builder.appId} dataCenter=${builder.dataCenter} " +
            "smallIcon=0x${Integer.toHexString(builder.notificationConfig.smallIcon)} " +
            "largeIcon=${builder.notificationConfig.largeIcon} logLevel=${builder.logConfig.level}")

        val service = Robolectric.setupService(PtwCasinoFirebaseService::class.java)
        service.onNewToken("fcm-token-42")
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("moengage", "1"); putString("gcm_title", "Jackpot") }))
        val firebase = MoEFireBaseHelper.getInstance()
        println("== FCM: MoEngage received tokens=${firebase.tokens} payloads=${firebase.payloads}")

        val activity = Robolectric.buildActivity(PtwCasinoMessagingUnityPlayerActivity::class.java).setup().get()
        // Idling 300 ms lets the 250 ms delayed in-app show run, so the container looked up later
        // exists.
        mainLooper.idleFor(Duration.ofMillis(300))
        println("== launcher activity resumed: in-app shows=${MoEInAppHelper.getInstance().shows}, " +
            "Unity's current activity is the launcher: ${UnityPlayer.currentActivity === activity}")

        println("== C#: setInAppContexts([\"  lobby \", \"\", \"vip\"])")
        // The padded entry is trimmed and the empty one dropped, so lobby and vip are printed.
        PtwMoEngageInAppBridge.setInAppContexts(arrayOf("  lobby ", "", "vip"))
        println("MoEngage in-app contexts: ${MoEInAppHelper.getInstance().contexts}")
        println("== C#: resetInAppContexts()")
        PtwMoEngageInAppBridge.resetInAppContexts()
        println("MoEngage in-app contexts: ${MoEInAppHelper.getInstance().contexts}")

        // The !! ends the run if the show added no container.
        val container = activity.findViewById<View>(MoEInAppHelper.CONTAINER_ID)!!
        (container.layoutParams as ViewGroup.MarginLayoutParams).apply { topMargin = MoEInAppHelper.INSET_PX; height = 900 }
        // Margin, height and padding mimic a status-bar inset, and requestLayout applies the
        // changed params before they are described.
        container.setPadding(0, MoEInAppHelper.INSET_PX, 0, 0)
        container.requestLayout()
        println("== in-app view offset like a status-bar inset: ${describe(container)}")
        println("== C#: waitAndFixCurrentActivity()")
        PtwMoEngageInAppBridge.waitAndFixCurrentActivity()
        // Idling runs the fix's posted passes until it stops.
        mainLooper.idle()
        println("in-app view after the fix: ${describe(container)}")

        println("== the app's log")
        // Only tags that start with Ptw, the app's own classes, are printed.
        ShadowLog.getLogs().filter { it.tag.startsWith("Ptw") }.forEach { println("${it.tag}: ${it.msg}") }

        playCloudX()
    }

    /** The user on a network's full-screen ad, through its stand-in SDK: a touch, watching a rewarded ad to its end, closing it. */
    private fun networkUser(adUnitId: String): Boolean {
        // Unit ids end in "rewarded" for rewarded ads, and the text before the first '-' picks
        // which network's last shown ad to act on.
        val rewarded = adUnitId.endsWith("rewarded")
        // A null from lastShown, or a prefix not listed, makes the result false. The Unity Ads
        // branch closes only ads that are not rewarded, and the Vungle branch acts through static
        // calls rather than on the shown ad.
        return when (adUnitId.substringBefore('-')) {
            "inmobi" -> InMobiInterstitial.lastShown()?.run { click(); if (rewarded) complete(); close() }
            "meta" -> AudienceNetworkStandIn.lastShown()?.run { click(); if (rewarded) complete(); close() }
            "mintegral" -> MintegralStandIn.lastShown()?.run { click(); if (rewarded) complete(); close() }
            "unityads" -> UnityAdsStandIn.lastShown()?.run { click(); if (rewarded) complete() else close() }
            "vungle" -> VungleStandIn.lastShown()?.run { VungleStandIn.click(); if (rewarded) VungleStandIn.complete(); VungleStandIn.close() }
            else -> null
        } != null
    }

    /** The game's C# side driving the CloudX SDK through JniBridge, against the stand-in CloudX server. */
    private fun playCloudX() {
        val cx = CloudXExample()
        println("== CloudX SDK ${JniBridge.getVersion()} through JniBridge; stand-in CloudX server at ${cx.server.baseUrl}")
        // An unknown app key is tried first, then the key the rest of the run uses.
        cx.initialize("cx-unknown-app-key")
        cx.initialize("cx-casino-app-key")
        println("C#: isInitialized() -> ${JniBridge.isInitialized()}")
        println("C#: setMinLogLevel(\"debug\"), setMinLogLevel(\"chatty\") (unknown: ignored)")
        JniBridge.setMinLogLevel("debug")
        JniBridge.setMinLogLevel("chatty")
        println("C#: setHasUserConsentState(1), setDoNotSellState(0), setHashedUserId, setUserKeyValue(tier, gold), setAppKeyValue(build, 3.1.6)")
        JniBridge.setHasUserConsentState(1)
        JniBridge.setDoNotSellState(0)
        JniBridge.setHashedUserId("5e884898da28047151d0e56f8dc6292773603d0d6aabbdd62a11ef721d1542d8")
        JniBridge.setUserKeyValue("tier", "gold")
        JniBridge.setAppKeyValue("build", "3.1.6")
        cx.settle(50)

        cx.playAdView("banner-lobby", mrec = false, position = "BottomCenter")
        cx.playAdView("banner-slots", mrec = false, position = "TopCenter")
        cx.playAdView("mrec-lobby", mrec = true, position = "Centered")
        cx.playAdView("mrec-slots", mrec = true, position = "CenterRight")

        println("C#: loadInterstitial(\"interstitial-empty\"), then showInterstitial(\"interstitial-empty\") with no ad loaded")
        JniBridge.loadInterstitial("interstitial-empty", cx.fullscreenListener, cx.revenueListener)
        // showInterstitial follows the wait for onAdLoadFailed, so it is made with no ad loaded;
        // the second wait then looks for onAdDisplayFailed.
        cx.waitFor("interstitial-empty") { cx.events.any { it.startsWith("onAdLoadFailed interstitial-empty") } }
        JniBridge.showInterstitial("interstitial-empty", null, null)
        cx.waitFor("interstitial-empty") { cx.events.any { it.startsWith("onAdDisplayFailed interstitial-empty") } }
        cx.playFullscreen("interstitial-level", rewarded = false)
        cx.playFullscreen("interstitial-bonus", rewarded = false)
        cx.playFullscreen("rewarded-coins", rewarded = true)
        cx.playFullscreen("rewarded-spins", rewarded = true)
        println("C#: destroyAllInterstitials(), destroyAllRewarded()")
        JniBridge.destroyAllInterstitials()
        JniBridge.destroyAllRewarded()

        println("== an auction without a bid, then AppLovin MAX revenue (ILRD)")
        cx.playAdView("banner-empty", mrec = false, position = "TopLeft")
        // The revenue reported here is what the ILRD posts printed at the end refer to.
        cx.appLovinRevenue("BANNER", 0.0123)

        cx.settle(2500)
        println("== ad units won by the network adapters' bids")
        // Set before the network ad units are played, so the example can act as the user on their
        // full-screen ads.
        cx.networkUser = ::networkUser
        // last() throws if no bid request was recorded; the bidders object is read with opt calls,
        // so a missing ext prints null.
        val bidders = cx.bidRequests().last().getJSONArray("imp").getJSONObject(0).optJSONObject("ext")?.optJSONObject("bidders")
        println("  bid tokens in the bid requests: $bidders")
        println("  InMobi got account ${InMobiSdk.getAccountId()}, GDPR consent ${InMobiSdk.getPartnerGDPRConsent()}, do-not-sell ${InMobiPrivacyCompliance.isDoNotSell()}")
        println("  Mintegral got ${MintegralStandIn.initConfiguration}, consent ${MintegralStandIn.consentStatus}, do-not-track ${MintegralStandIn.doNotTrackStatus}")
        println("  Unity Ads got game ${UnityAdsStandIn.lastInitialization()?.gameId}, consent metadata ${UnityAdsStandIn.metaData()}")
        println("  Vungle got app ${VungleAds.initializedAppId()}, GDPR ${VunglePrivacySettings.getGDPRStatus()}, CCPA opt-in ${VunglePrivacySettings.getCCPAStatus()}")
        // Each network gets a banner, an MREC, an interstitial and a rewarded unit, named so that
        // networkUser can route by prefix.
        for (network in listOf("inmobi", "meta", "mintegral", "unityads", "vungle")) {
            cx.playAdView("$network-banner", mrec = false, position = "BottomCenter")
            cx.playAdView("$network-mrec", mrec = true, position = "Centered")
            cx.playFullscreen("$network-interstitial", rewarded = false)
            cx.playFullscreen("$network-rewarded", rewarded = true)
        }

        println("== an invalid banner position (the game's bridge calls end with it: its scope stops)")
        // Kept last among the ad calls, because the printed line says the game's bridge calls stop
        // with it.
        cx.playAdView("banner-slots", mrec = false, position = "Sideways")
        println("== what the stand-in CloudX server received")
        // Requests are counted by method and path; for example, three POSTs to one path print as
        // "POST /path x3".
        cx.server.received.groupingBy { "${it.method} ${it.path}" }.eachCount().forEach { (k, n) -> println("  $k x$n") }
        // lastOrNull prints nothing when no bid request was made.
        cx.bidRequests().lastOrNull()?.let { request ->
            println("  last bid request: regs=${request.optJSONObject("regs")}")
            println("    user=${request.optJSONObject("user")}")
            println("    app.ext=${request.optJSONObject("app")?.optJSONObject("ext")}")
        }
        cx.server.received("/ilrd").forEach { println("  ILRD post: ${it.body}") }
        cx.close()
    }

    /**
     * The cast to MarginLayoutParams throws for a view with plain LayoutParams; sizes print raw,
     * for example -1 for MATCH_PARENT.
     */
    private fun describe(view: View): String {
        val lp = view.layoutParams as ViewGroup.MarginLayoutParams
        return "margins L/T/R/B ${lp.leftMargin}/${lp.topMargin}/${lp.rightMargin}/${lp.bottomMargin}, " +
            "padding ${view.paddingLeft}/${view.paddingTop}/${view.paddingRight}/${view.paddingBottom}, " +
            "size ${lp.width}x${lp.height}"
    }
}
