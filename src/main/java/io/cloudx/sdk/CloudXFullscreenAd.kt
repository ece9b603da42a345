/*
 * Sets out the contract for loadable full-screen ads; the two shorter show overloads delegate to
 * the three-argument show, passing null for omitted placement and custom data.
 */
package io.cloudx.sdk

import android.app.Activity

interface CloudXFullscreenAd<T: CloudXFullscreenAdListener>: CloudXDestroyable {
    var listener: T?
    var revenueListener: CloudXAdRevenueListener?
    fun load()
    fun isAdReady(): Boolean
    fun show(activity: Activity) {
        show(activity, null, null)
    }

    fun show(activity: Activity, placement: String?) {
        show(activity, placement, null)
    }

    fun show(
            activity: Activity,
            placement: String?,
            customData: String?
    )
}
