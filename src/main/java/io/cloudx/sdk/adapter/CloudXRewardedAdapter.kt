/*
 * Rewarded counterpart of the interstitial adapter, with the same load, readiness and show
 * members.
 */
package io.cloudx.sdk.adapter

import android.app.Activity
import io.cloudx.sdk.CloudXDestroyable

interface CloudXRewardedAdapter : CloudXDestroyable {
    fun load()
    fun show(activity: Activity)
    fun isAdReady(): Boolean
}
