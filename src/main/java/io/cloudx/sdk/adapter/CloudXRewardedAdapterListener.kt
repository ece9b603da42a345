/*
 * Lifecycle callbacks for a rewarded adapter, plus onError inherited from
 * CloudXAdapterErrorListener.
 */
package io.cloudx.sdk.adapter

import io.cloudx.sdk.CloudXReward

interface CloudXRewardedAdapterListener : CloudXAdapterErrorListener {
    fun onLoad()
    fun onShow()
    fun onHide()
    fun onClick()
    fun onImpression()
    fun onUserRewarded(reward: CloudXReward)
}
