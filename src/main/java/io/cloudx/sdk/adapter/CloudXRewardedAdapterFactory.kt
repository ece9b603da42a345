/*
 * Like the interstitial factory but also takes a CloudXReward, the same type
 * CloudXRewardedAdapterListener.onUserRewarded receives.
 */
package io.cloudx.sdk.adapter

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXReward

interface CloudXRewardedAdapterFactory : CloudXAdapterMetaData {
    fun create(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        reward: CloudXReward,
        listener: CloudXRewardedAdapterListener
    ): CloudXRewardedAdapter
}
