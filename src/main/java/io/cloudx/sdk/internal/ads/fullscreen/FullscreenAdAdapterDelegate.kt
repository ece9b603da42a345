package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.internal.ads.CXAdapterDelegate
import kotlinx.coroutines.flow.SharedFlow

/**
 * A loaded full-screen ad as [FullscreenAdManager] drives it: shown once, reporting its
 * lifecycle as events of type [E]. Errors also reach [lastErrorEvent].
 */
internal interface FullscreenAdAdapterDelegate<E> : CXAdapterDelegate {
    val event: SharedFlow<E>
    fun show(activity: Activity, placement: String?, customData: String?)
    fun isAdReady(): Boolean
}
