package io.cloudx.sdk.internal.renderer

import android.content.Context
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener

/**
 * Factory for creating CloudX RTB rewarded ad adapter instances.
 *
 * This factory provides a centralized way to create rewarded ad adapters
 * using the listener pattern.
 */
object CloudXRendererRewardedFactory {

    /** CloudX RTB SDK version. */
    val sdkVersion: String = "3.0.0"

    /**
     * Creates a CloudX RTB rewarded ad adapter.
     *
     * @param context Android context.
     * @param adm AdMarkup HTML content from CloudX RTB server.
     * @param reward Reward configuration.
     * @param listener Ad event listener.
     * @param creativeType Creative type of the ad markup.
     * @return CloudXRewardedAdapter instance ready to show.
     */
    fun create(
        context: Context,
        adm: String,
        reward: CloudXReward,
        listener: CloudXRewardedAdapterListener,
        creativeType: CreativeType,
    ): CloudXRewardedAdapter {
        // Logs the requested type before any branch is taken.
        logger.d("Creating rewarded adapter with creativeType=$creativeType")
        // The when covers every CreativeType, so adding a new constant forces a new branch here.
        return when (creativeType) {
            CreativeType.HTML -> {
                // The reward is passed through to StaticBidRewarded as it was given to create().
                StaticBidRewarded(
                    context = context,
                    adm = adm,
                    reward = reward,
                    listener = listener,
                )
            }

            CreativeType.MRAID -> {
                error("MRAID not yet supported")
            }

            CreativeType.VAST -> {
                error("VAST not yet supported")
            }
        }
    }
}
