package io.cloudx.sdk.internal.jni_bridge.internal

import android.app.Activity
import com.unity3d.player.UnityPlayer

/**
 * Reads UnityPlayer.currentActivity on every access instead of caching it.
 */
internal object ActivityProvider {

    // Throws if Unity has no current activity
    val activity: Activity
        get() = UnityPlayer.currentActivity
}
