package io.cloudx.sdk.internal.renderer

import android.app.Activity
import android.os.Bundle

/**
 * Hosts a [StaticFullscreenAd] while it is shown. The ad is found by the id in the start intent;
 * without a matching ad the activity finishes at once.
 *
 * Needs a manifest entry:
 * `<activity android:name="io.cloudx.sdk.internal.renderer.CloudXFullscreenAdActivity"
 *  android:theme="@android:style/Theme.Black.NoTitleBar.Fullscreen"
 *  android:configChanges="orientation|screenSize|keyboardHidden" android:exported="false"/>`
 */
class CloudXFullscreenAdActivity : Activity() {

    private var ad: StaticFullscreenAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val shownAd = StaticFullscreenAd.findShowing(intent.getStringExtra(EXTRA_AD_ID))
        if (shownAd == null) {
            finish()
            return
        }
        ad = shownAd
        shownAd.attach(this)
    }

    override fun onDestroy() {
        ad?.detach(this)
        ad = null
        super.onDestroy()
    }

    internal companion object {
        const val EXTRA_AD_ID = "io.cloudx.sdk.FULLSCREEN_AD_ID"
    }
}
