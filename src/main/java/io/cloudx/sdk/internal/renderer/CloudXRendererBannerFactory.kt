package io.cloudx.sdk.internal.renderer

import android.content.Context
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterContainer
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener

/**
 * Factory for creating CloudX RTB banner ad adapter instances.
 *
 * This factory provides a centralized way to create banner ad adapters
 * using the CloudXAdViewAdapterContainer pattern.
 */
object CloudXRendererBannerFactory {

    /** CloudX RTB SDK version. */
    val sdkVersion: String = "3.0.0"

    /**
     * Creates a CloudX RTB banner ad adapter.
     *
     * @param context Android context.
     * @param adViewContainer Container with ad view dimensions (use adViewContainer.style.width and adViewContainer.style.height).
     * @param adm AdMarkup HTML content from CloudX RTB server.
     * @param listener Ad event listener.
     * @param creativeType Creative type of the ad markup.
     * @return CloudXAdViewAdapter instance ready to display.
     */
    fun create(
        context: Context,
        adViewContainer: CloudXAdViewAdapterContainer,
        adm: String,
        listener: CloudXAdViewAdapterListener,
        creativeType: CreativeType
    ): CloudXAdViewAdapter {
        // Logs the requested type before any branch is taken.
        logger.d("Creating banner adapter with creativeType=$creativeType")
        // The when covers every CreativeType, so adding a new constant forces a new branch here.
        return when (creativeType) {
            CreativeType.HTML -> {
                // HTML markup is rendered statically. The container is passed along so the banner
                // gets its width and height from adViewContainer.style.
                StaticBidBanner(
                    context = context,
                    adViewContainer = adViewContainer,
                    adm = adm,
                    listener = listener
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
