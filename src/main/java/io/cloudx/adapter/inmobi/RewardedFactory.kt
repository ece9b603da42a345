/*
 * Object through which the CloudX SDK creates InMobi rewarded adapters. Its metadata members are
 * delegated to a CloudXAdapterMetaData instance.
 */
package io.cloudx.adapter.inmobi

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterMetaData
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener

/**
 * Reports InMobiSdkVersion, as networkSdkVersion in MetadataProvider does.
 */
object RewardedFactory :
    CloudXRewardedAdapterFactory,
    CloudXAdapterMetaData by CloudXAdapterMetaData(InMobiSdkVersion) {
    override fun create(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        reward: CloudXReward,
        listener: CloudXRewardedAdapterListener,
    ): CloudXRewardedAdapter {
        // Nothing is validated here. All arguments, including the reward, go straight to a new
        // InMobiRewardedAdapter, so each call yields a separate adapter instance.
        return InMobiRewardedAdapter(
            context = context,
            adUnitId = adUnitId,
            serverExtras = serverExtras,
            adm = adm,
            reward = reward,
            listener = listener,
        )
    }
}
