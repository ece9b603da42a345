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
        mainLooper.idleFor(Duration.ofMillis(300))
        println("== launcher activity resumed: in-app shows=${MoEInAppHelper.getInstance().shows}, " +
            "Unity's current activity is the launcher: ${UnityPlayer.currentActivity === activity}")

        println("== C#: setInAppContexts([\"  lobby \", \"\", \"vip\"])")
        PtwMoEngageInAppBridge.setInAppContexts(arrayOf("  lobby ", "", "vip"))
        println("MoEngage in-app contexts: ${MoEInAppHelper.getInstance().contexts}")
        println("== C#: resetInAppContexts()")
        PtwMoEngageInAppBridge.resetInAppContexts()
        println("MoEngage in-app contexts: ${MoEInAppHelper.getInstance().contexts}")

        val container = activity.findViewById<View>(MoEInAppHelper.CONTAINER_ID)!!
        (container.layoutParams as ViewGroup.MarginLayoutParams).apply { topMargin = MoEInAppHelper.INSET_PX; height = 900 }
        container.setPadding(0, MoEInAppHelper.INSET_PX, 0, 0)
        container.requestLayout()
        println("== in-app view offset like a status-bar inset: ${describe(container)}")
        println("== C#: waitAndFixCurrentActivity()")
        PtwMoEngageInAppBridge.waitAndFixCurrentActivity()
        mainLooper.idle()
        println("in-app view after the fix: ${describe(container)}")

        println("== the app's log")
        ShadowLog.getLogs().filter { it.tag.startsWith("Ptw") }.forEach { println("${it.tag}: ${it.msg}") }
    }

    private fun describe(view: View): String {
        val lp = view.layoutParams as ViewGroup.MarginLayoutParams
        return "margins L/T/R/B ${lp.leftMargin}/${lp.topMargin}/${lp.rightMargin}/${lp.bottomMargin}, " +
            "padding ${view.paddingLeft}/${view.paddingTop}/${view.paddingRight}/${view.paddingBottom}, " +
            "size ${lp.width}x${lp.height}"
    }
}
