/*
 * Creates Meta rewarded adapters. Each create call forwards its arguments to a new
 * MetaRewardedAdapter, and the metadata is delegated to CloudXAdapterMetaData built from
 * MetaSdkVersion.
 */
package io.cloudx.adapter.meta

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterMetaData
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener

internal object RewardedFactory : CloudXRewardedAdapterFactory, CloudXAdapterMetaData by CloudXAdapterMetaData(MetaSdkVersion) {
    /**
     * Returns a new adapter on every call. The constructor takes serverExtras before adm, the
     * reverse of this method's parameter order.
     */
    override fun create(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        reward: CloudXReward,
        listener: CloudXRewardedAdapterListener
    ): CloudXRewardedAdapter = MetaRewardedAdapter(
        context,
        adUnitId,
        serverExtras,
        adm,
        reward,
        listener
    )
}
