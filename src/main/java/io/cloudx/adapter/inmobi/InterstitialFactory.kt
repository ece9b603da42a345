package io.cloudx.adapter.inmobi

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.adapter.CloudXAdapterMetaData
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

/**
 * The "11.1.1" here matches networkSdkVersion in MetadataProvider. Change both together.
 */
object InterstitialFactory :
    CloudXInterstitialAdapterFactory,
    CloudXAdapterMetaData by CloudXAdapterMetaData("11.1.1") {

    /**
     * Holds no state. Each call builds a new adapter and passes adm through unchanged.
     */
    override fun create(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        listener: CloudXInterstitialAdapterListener,
    ): CloudXInterstitialAdapter {
        return InMobiInterstitialAdapter(
            context = context,
            adUnitId = adUnitId,
            serverExtras = serverExtras,
            adm = adm,
            listener = listener,
        )
    }
}
