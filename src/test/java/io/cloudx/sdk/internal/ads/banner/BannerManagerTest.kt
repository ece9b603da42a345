/*
 * Drives BannerManager on Robolectric's paused main looper, moving fake time forward with idleFor
 * and counting how often the ad loader is called. The first load happens as soon as load() is
 * called, even while hidden. A refresh happens only once visibility has been true for the refresh
 * interval. Hiding the banner or calling stopAutoRefresh stops further loads, however long the
 * clock then runs.
 */
package io.cloudx.sdk.internal.ads.banner

import android.os.Looper
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.ads.AdSource
import io.cloudx.sdk.internal.ads.AdTestTrackers
import io.cloudx.sdk.internal.util.toSuccess
import java.time.Duration
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A banner refreshes once it has been visible for the refresh interval, and never while hidden. */
@RunWith(RobolectricTestRunner::class)
class BannerManagerTest {

    /**
     * Loads succeed at once and its event flow never emits, so every load the manager asks for
     * shows up only in the loads counter.
     */
    private class FakeBanner : BannerAdapterDelegate {
        override val event = MutableSharedFlow<BannerAdapterDelegateEvent>()
        override val lastErrorEvent = MutableStateFlow<CloudXError?>(null)
        override suspend fun load() = true
        override fun destroy() = Unit
        override val networkName = "CloudX"
        override val adUnitId = "unit"
        override val placement: String? = null
        override val networkPlacement: String? = null
        override val revenue = 1.0
        override val adFormat = CloudXAdFormat.BANNER
    }

    private val looper = shadowOf(Looper.getMainLooper())

    @Test
    fun refreshesOnlyWhileVisible() {
        val trackers = AdTestTrackers(RuntimeEnvironment.getApplication())
        val visible = MutableStateFlow(false)
        var loads = 0
        // refreshSeconds = 2 is the interval the timings below check: no refresh after 1.5 s of
        // visibility, one refresh by 2.1 s.
        val manager = BannerManager(
            adUnitId = "unit",
            adLoader = AdSource { loads++; FakeBanner().toSuccess() },
            bannerVisibility = visible,
            refreshSeconds = 2,
            metricsTracker = trackers.metricsTracker,
            metricsTelemetryTracker = trackers.metricsTelemetryTracker,
        )

        manager.load()
        looper.idle()
        assertEquals("the first load does not wait for visibility", 1, loads)
        // Thirty hidden seconds, well past the 2-second interval, still give no refresh.
        looper.idleFor(Duration.ofSeconds(30))
        assertEquals("no refresh while hidden", 1, loads)

        visible.value = true
        looper.idleFor(Duration.ofMillis(1500))
        assertEquals(1, loads)
        looper.idleFor(Duration.ofMillis(600))
        assertEquals("refreshed after 2 visible seconds", 2, loads)

        visible.value = false
        looper.idleFor(Duration.ofSeconds(30))
        assertEquals(2, loads)

        manager.stopAutoRefresh()
        visible.value = true
        looper.idleFor(Duration.ofSeconds(30))
        assertEquals("no refresh once auto-refresh is stopped", 2, loads)
        manager.destroy()
    }
}
