/*
 * Builds the rewarded-ad adapter for this network. It passes the context, ad unit, markup, server
 * extras, the reward to grant, and the listener to `VungleRewardedAdapter`. It keeps no state, and
 * its metadata reports `VungleSdkVersion`.
 */
package io.cloudx.adapter.vungle

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterMetaData
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener

internal object RewardedFactory : CloudXRewardedAdapterFactory, CloudXAdapterMetaData by CloudXAdapterMetaData(VungleSdkVersion) {
    override fun create(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        reward: CloudXReward,
        listener: CloudXRewardedAdapterListener
    ): CloudXRewardedAdapter {
        // As in the other factories, `serverExtras` comes before `adm`, and `reward` follows them.
        return VungleRewardedAdapter(
            context,
            adUnitId,
            serverExtras,
            adm,
            reward,
            listener
        )
    }
}
