/*
 * Tests the app's glue between its Application, Firebase messaging service, launcher activity and
 * PtwMoEngageInAppBridge, reading results from the MoEngage, Firebase and Unity classes the app
 * calls. Everything runs on Robolectric's paused main looper, where posted and delayed work runs
 * only when a test idles it, so tests can assert both before and after a scheduled step. The
 * bridge keeps static throttle timestamps and contexts that outlive each test's application.
 * Those, with the helpers' counters, are reset before every test, and letThrottlesPass moves the
 * timestamps back when a test needs a second show.
 */
package net.dradalio.casino

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import org.robolectric.RuntimeEnvironment
import com.google.firebase.messaging.RemoteMessage
import com.moengage.core.DataCenter
import com.moengage.core.MoEngage
import com.moengage.firebase.MoEFireBaseHelper
import com.moengage.inapp.MoEInAppHelper
import com.moengage.inapp.internal.InAppModuleManager
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CasinoAppTest {

    private val mainLooper get() = shadowOf(Looper.getMainLooper())
    private val inApp get() = MoEInAppHelper.getInstance()

    @Before
    fun resetSharedState() {
        // The stand-ins and the bridge keep static state, which outlives one test's application.
        for (name in listOf("sLastLifecycleAttemptMs", "sLastRebindAttemptMs")) {
            // Zeroed last-attempt times let the first show in a test pass both throttles.
            PtwMoEngageInAppBridge::class.java.getDeclaredField(name).apply { isAccessible = true }.setLong(null, 0L)
        }
        // Contexts left pending by an earlier test would otherwise be applied at this test's first
        // show.
        PtwMoEngageInAppBridge::class.java.getDeclaredField("sContexts").apply { isAccessible = true }
            .set(null, arrayOf<String>())
        inApp.contexts = emptySet()
        inApp.shows = 0
        InAppModuleManager.getInstance().registrations = 0
        MoEFireBaseHelper.getInstance().tokens.clear()
        MoEFireBaseHelper.getInstance().payloads.clear()
    }

    private fun app() = RuntimeEnvironment.getApplication() as PtwCasinoApplication

    private fun launch(): ActivityController<PtwCasinoMessagingUnityPlayerActivity> =
        Robolectric.buildActivity(PtwCasinoMessagingUnityPlayerActivity::class.java).setup()

    /** The throttles read the wall clock: moving their last attempts back stands for 750 ms passing. */
    private fun letThrottlesPass() {
        for (name in listOf("sLastLifecycleAttemptMs", "sLastRebindAttemptMs")) {
            val field = PtwMoEngageInAppBridge::class.java.getDeclaredField(name).apply { isAccessible = true }
            // Subtracting from the stored value shifts the last attempt exactly 750 ms into the
            // past, with no other change to the timestamps.
            field.setLong(null, field.getLong(null) - 750)
        }
    }

    /**
     * Robolectric reports Duration.ZERO as the next task time when nothing is scheduled, so any
     * other value means a poll is still queued.
     */
    private fun pollPending() = mainLooper.nextScheduledTaskTime != Duration.ZERO

    /**
     * Tests read the shown in-app through this view's presence and layout.
     */
    private fun container(activity: Activity): View? = activity.findViewById(MoEInAppHelper.CONTAINER_ID)

    @Test
    fun a1_startInitialisesMoEngageOnTheMainThreadAfterOnCreate() {
        // Clearing the default instance lets the null check below prove that onCreate only posts
        // the initialisation.
        MoEngage.initialiseDefaultInstance(null)
        app().onCreate()
        assertNull("initialisation waits for onCreate to return", MoEngage.getDefaultInstance())
        // Running the posted task performs the initialisation on the main thread.
        mainLooper.idle()

        val builder = MoEngage.getDefaultInstance().builder
        assertEquals("YOUR_MOENGAGE_WORKSPACE_ID", builder.appId)
        assertEquals(DataCenter.DATA_CENTER_2, builder.dataCenter)
        // The icon is looked up by name in the app's own package; a non-zero id proves the
        // drawable exists before it is compared with what was passed.
        val smallIcon = app().resources.getIdentifier("ic_stat_notify", "drawable", app().packageName)
        assertNotEquals(0, smallIcon)
        assertEquals(smallIcon, builder.notificationConfig.smallIcon)
        assertEquals(-1, builder.notificationConfig.largeIcon)
        // A non-debuggable app gets log level 1 with release logging off.
        assertEquals(1, builder.logConfig.level)
        assertFalse(builder.logConfig.isEnabledForReleaseBuild)

        // Setting FLAG_DEBUGGABLE and running onCreate again shows that the log settings follow
        // the flag: level 5, with release logging on.
        app().applicationInfo.flags = app().applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        app().onCreate()
        mainLooper.idle()
        assertEquals(5, MoEngage.getDefaultInstance().builder.logConfig.level)
        assertTrue(MoEngage.getDefaultInstance().builder.logConfig.isEnabledForReleaseBuild)
    }

    @Test
    fun a1_missingSmallIconIsPassedAsZeroAndWarned() {
        val other = object : PtwCasinoApplication() {
            // The base context gives the subclass working resources, while its package name makes
            // the ic_stat_notify lookup return 0.
            init { attachBaseContext(app()) }
            override fun getPackageName() = "net.dradalio.missing"
        }
        other.onCreate()
        mainLooper.idle()
        assertEquals(0, MoEngage.getDefaultInstance().builder.notificationConfig.smallIcon)
        // Only this warning tells a missing icon apart from a configured one.
        assertTrue(ShadowLog.getLogsForTag("PtwCasinoApplication").any { it.msg.contains("ic_stat_notify not found") })
    }

    @Test
    fun a2_tokenAndDataMessageReachMoEngageAndFailuresAreOnlyLogged() {
        // Idling first runs the MoEngage initialisation that the Application posted at start.
        mainLooper.idle()
        val service = Robolectric.setupService(PtwCasinoFirebaseService::class.java)
        service.onNewToken("token-1")
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("moengage", "1"); putString("gcm_title", "Hi") }))
        assertEquals(listOf("token-1"), MoEFireBaseHelper.getInstance().tokens)
        // The data bundle arrives as a map with the same keys and values.
        assertEquals(mapOf("moengage" to "1", "gcm_title" to "Hi"), MoEFireBaseHelper.getInstance().payloads.single())

        // With no default instance, forwarding fails; reaching the assertions below shows that
        // neither callback threw.
        MoEngage.initialiseDefaultInstance(null)
        service.onNewToken("token-2")
        service.onMessageReceived(RemoteMessage(Bundle()))
        val warnings = ShadowLog.getLogsForTag("PtwCasinoFirebaseService").filter { it.throwable != null }
        // One warning with a throwable for the token and one for the message.
        assertEquals(2, warnings.size)
    }

    @Test
    fun a3_lifecycleShowsOnceWithinTheThrottleAndRebindsUnderItsOwn() {
        mainLooper.idle()
        val start = SystemClock.uptimeMillis()
        val controller = launch()
        val activity = controller.get()
        assertEquals(0, inApp.shows)
        // The next task time is on the uptime clock read as start, so this pins the delay at
        // exactly 250 ms and shows no show ran during setup.
        assertEquals("the show waits 250 ms", Duration.ofMillis(start + 250), mainLooper.nextScheduledTaskTime)
        mainLooper.idleFor(Duration.ofMillis(250))
        // onStart passed; onResume and focus fell in its 750 ms; onPostResume rebinds on its own throttle.
        assertEquals(2, inApp.shows)
        // The rebind registers the launched activity once with the in-app module, and the show
        // adds the container view.
        assertEquals(1, InAppModuleManager.getInstance().registrations)
        assertEquals(activity, InAppModuleManager.getInstance().registeredActivity)
        assertTrue(container(activity) != null)

        controller.pause().resume()
        mainLooper.idleFor(Duration.ofMillis(300))
        assertEquals("a second onResume within 750 ms is throttled", 2, inApp.shows)

        letThrottlesPass()
        controller.pause().resume()
        mainLooper.idleFor(Duration.ofMillis(300))
        // With both timestamps moved back, onResume's lifecycle show and onPostResume's rebind
        // both pass: 2 + 2 = 4.
        assertEquals(4, inApp.shows)

        // One timestamp covers all activities.
        launch()
        mainLooper.idleFor(Duration.ofMillis(300))
        // The new activity's calls fall within 750 ms of the last resume, so the count stays at
        // four.
        assertEquals(4, inApp.shows)
    }

    @Test
    fun a3_finishingActivityDoesNotUseUpTheInterval() {
        mainLooper.idle()
        val finishing = Robolectric.buildActivity(Activity::class.java).setup().get().apply { finish() }
        // A finishing activity and a null one are both turned away without recording an attempt,
        // so the live call that follows is not throttled.
        PtwMoEngageInAppBridge.showInAppFromLifecycle(finishing, "test")
        PtwMoEngageInAppBridge.showInAppFromLifecycle(null, "test")
        val live = Robolectric.buildActivity(Activity::class.java).setup().get()
        PtwMoEngageInAppBridge.showInAppFromLifecycle(live, "test")
        mainLooper.idleFor(Duration.ofMillis(300))
        assertTrue("the live activity got the show", container(live) != null)
    }

    @Test
    fun a4_contextsAreTrimmedAppliedAndReset() {
        mainLooper.idle()
        // Null, empty and blank entries are dropped and the rest trimmed, so five inputs give two
        // contexts.
        PtwMoEngageInAppBridge.setInAppContexts(arrayOf(" lobby ", "", null, "slots", "   "))
        assertEquals(setOf("lobby", "slots"), inApp.contexts)

        // Setting the helper directly shows whether the next call reaches the SDK at all.
        inApp.contexts = setOf("untouched")
        PtwMoEngageInAppBridge.setInAppContexts(arrayOf(" ", null))
        assertEquals("blank-only input makes no SDK call", setOf("untouched"), inApp.contexts)

        PtwMoEngageInAppBridge.resetInAppContexts()
        assertEquals(emptySet<String>(), inApp.contexts)
    }

    @Test
    fun a4_contextsGivenBeforeMoEngageIsUpAreAppliedAtTheNextShow() {
        // With the default instance cleared and the posted initialisation not yet run, MoEngage is
        // not up when the contexts arrive.
        MoEngage.initialiseDefaultInstance(null)
        app().onCreate()
        PtwMoEngageInAppBridge.setInAppContexts(arrayOf("vip"))
        // Nothing is passed on yet; the bridge holds the contexts.
        assertEquals(emptySet<String>(), inApp.contexts)

        mainLooper.idle()
        launch()
        // This runs right after launch, before the 250 ms delayed show, so the held contexts are
        // applied when the show is requested.
        assertEquals(setOf("vip"), inApp.contexts)
    }

    @Test
    fun a5_fixZeroesTheInAppViewWithinItsWindowAndStopsAtTheFirstChange() {
        mainLooper.idle()
        val activity = launch().get()
        // 300 ms covers the 250 ms delay of the lifecycle show.
        mainLooper.idleFor(Duration.ofMillis(300))
        val box = container(activity)!!
        val params = box.layoutParams as ViewGroup.MarginLayoutParams
        // The lifecycle show's own fix already ran: offset the view again, so the game's call has work to do.
        params.topMargin = 40
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT
        box.layoutParams = params
        box.setPadding(0, 40, 0, 0)
        box.translationY = 12f
        // waitAndFixCurrentActivity works on Unity's current activity, so it is pointed at the
        // launched one.
        UnityPlayer.currentActivity = activity
        PtwMoEngageInAppBridge.waitAndFixCurrentActivity()
        mainLooper.idle()

        val fixed = box.layoutParams as ViewGroup.MarginLayoutParams
        // Every margin and padding side is back to zero, the size is MATCH_PARENT both ways, and
        // the translation is cleared below.
        assertEquals(listOf(0, 0, 0, 0), listOf(fixed.leftMargin, fixed.topMargin, fixed.rightMargin, fixed.bottomMargin))
        assertEquals(listOf(0, 0, 0, 0), listOf(box.paddingLeft, box.paddingTop, box.paddingRight, box.paddingBottom))
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, fixed.width)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, fixed.height)
        assertEquals(0f, box.translationY)
        assertFalse("no further pass after the first change", pollPending())
    }

    @Test
    fun a5_fixKeepsPollingUntilItsSixSecondLimit() {
        mainLooper.idle()
        // A plain activity never gets an in-app view, so the fix keeps polling without finding
        // work.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        PtwMoEngageInAppFullscreenFix.waitAndFix(activity)
        mainLooper.idleFor(Duration.ofMillis(5900))
        // At 5.9 s a poll is still queued.
        assertTrue("still polling before 6 s", pollPending())

        mainLooper.idleFor(Duration.ofMillis(200))
        // Another 200 ms passes 6 s, and no poll is left.
        assertFalse("stopped at 6 s", pollPending())
        inApp.showInApp(activity)
        mainLooper.idleFor(Duration.ofSeconds(1))
        // An in-app shown after the limit keeps its top inset as padding, which proves nothing
        // fixes it any more.
        assertEquals(MoEInAppHelper.INSET_PX, container(activity)!!.paddingTop)
    }
}
