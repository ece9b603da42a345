package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.CloudXDestroyable

/**
 * A full-screen ad of the CloudX renderer. [L] is the listener type the implementation reports to.
 * load and show report their outcome through the listener, never by throwing.
 */
internal interface FullscreenAd<L : FullscreenAd.Listener> : CloudXDestroyable {

    fun load()

    fun show()

    interface Listener {
        fun onLoad()
        fun onLoadError()
        fun onShow()
        fun onShowError()
        fun onImpression()

        /** The ad was seen to its end; comes before onHide. */
        fun onComplete()
        fun onClick()
        fun onHide()
    }
}
