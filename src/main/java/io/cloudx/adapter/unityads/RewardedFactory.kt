/*
 * Creates rewarded adapters by passing the unit id, server extras, ad markup, reward and listener
 * to UnityAdsRewardedAdapter; context is not used. Its metadata reports UnityAdsSdkVersion through
 * CloudXAdapterMetaData delegation.
 */
package io.cloudx.adapter.unityads

import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterMetaData
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener

object RewardedFactory : CloudXRewardedAdapterFactory, CloudXAdapterMetaData by CloudXAdapterMetaData(UnityAdsSdkVersion) {
    override fun create(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        reward: CloudXReward,
        listener: CloudXRewardedAdapterListener
    ): CloudXRewardedAdapter = UnityAdsRewardedAdapter(adUnitId, serverExtras, adm, reward, listener)
}
