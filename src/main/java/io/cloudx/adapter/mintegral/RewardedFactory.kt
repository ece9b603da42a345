/*
 * Lets CloudX create Mintegral rewarded adapters. create builds a fresh MintegralRewardedAdapter
 * from its arguments, passed through by name unchanged. Adapter metadata is delegated to a
 * CloudXAdapterMetaData built from MintegralSdkVersion.
 */
package io.cloudx.adapter.mintegral

import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterMetaData
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener

/**
 * Factory for creating rewarded ad adapters for Mintegral.
 */
internal object RewardedFactory : CloudXRewardedAdapterFactory, CloudXAdapterMetaData by CloudXAdapterMetaData(
    sdkVersion = MintegralSdkVersion
) {
    /**
     * Each call returns a new adapter that has not loaded yet; the caller must call load before
     * show.
     */
    override fun create(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        reward: CloudXReward,
        listener: CloudXRewardedAdapterListener
    ): CloudXRewardedAdapter =
        MintegralRewardedAdapter(
            context = context,
            adUnitId = adUnitId,
            serverExtras = serverExtras,
            adm = adm,
            reward = reward,
            listener = listener
        )
}
