package io.cloudx.sdk

import android.content.Context
import android.widget.FrameLayout

/**
 * Do not instantiate this class directly, use [CloudX] APIs to create an instance instead.
 *
 * Please be aware of usual memory leaks issue. You shouldn't keep a reference to this ad view,
 * once you add it to any view group (e.g., parent container of your ad).
 * If you don't want to keep this ad view object anymore and/or expect it to be garbage collected,
 * call [destroy] explicitly to destroy this ad views object, so it's no longer required to hold
 * reference to its view in your code.
 */
abstract class CloudXAdView internal constructor(context: Context) : FrameLayout(context), CloudXDestroyable {

    /**
     * Both listeners are nullable and mutable, so implementations must handle them being absent or
     * replaced between calls.
     */
    abstract var listener: CloudXAdViewListener?
    abstract var revenueListener: CloudXAdRevenueListener?
    abstract fun load()
    abstract fun startAutoRefresh()
    abstract fun stopAutoRefresh()
    /**
     * customData and placement accept null to mean no value is set.
     */
    abstract fun setCustomData(customData: String?)
    abstract fun setPlacement(placement: String?)
}
