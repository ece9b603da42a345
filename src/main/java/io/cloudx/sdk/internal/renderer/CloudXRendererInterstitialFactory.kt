package io.cloudx.sdk.internal.renderer

import android.content.Context
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

/**
 * Factory for creating CloudX RTB interstitial ad adapter instances.
 *
 * This factory provides a centralized way to create interstitial ad adapters
 * using the listener pattern.
 */
object CloudXRendererInterstitialFactory {

    /** CloudX RTB SDK version. */
    val sdkVersion: String = "3.0.0"

    /**
     * Creates a CloudX RTB interstitial ad adapter.
     *
     * @param context Android context
     * @param adm AdMarkup HTML content from CloudX RTB server
     * @param listener Ad event listener
     * @param creativeType Creative type of the ad markup
     * @return CloudXInterstitialAdapter instance ready to show
     */
    fun create(
        context: Context,
        adm: String,
        listener: CloudXInterstitialAdapterListener,
        creativeType: CreativeType,
    ): CloudXInterstitialAdapter {
        // Logs the requested type before any branch is taken.
        logger.d("Creating interstitial adapter with creativeType=$creativeType")
        // The when covers every CreativeType, so adding a new constant forces a new branch here.
        return when (creativeType) {
            CreativeType.HTML -> {
                // HTML markup goes to StaticBidInterstitial. Unlike the banner, no container or
                // size is passed.
                StaticBidInterstitial(
                    context = context,
                    adm = adm,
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
