/*
 * Loads and shows an interstitial on a given Activity, reporting readiness; it is also
 * CloudXDestroyable.
 */
package io.cloudx.sdk.adapter

import android.app.Activity
import io.cloudx.sdk.CloudXDestroyable

interface CloudXInterstitialAdapter : CloudXDestroyable {
    fun load()
    fun show(activity: Activity)
    fun isAdReady(): Boolean
}
