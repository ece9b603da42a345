/*
 * Builds an ad-view adapter from ad markup, server extras and size, and through
 * CloudXAdapterMetaData also reports an sdkVersion.
 */
package io.cloudx.sdk.adapter

import android.content.Context
import android.os.Bundle

interface CloudXAdViewAdapterFactory : CloudXAdapterMetaData {

    fun create(
        context: Context,
        adUnitId: String,
        adViewContainer: CloudXAdViewAdapterContainer,
        adm: String,
        serverExtras: Bundle,
        adViewSize: CloudXAdViewSize,
        listener: CloudXAdViewAdapterListener
    ): CloudXAdViewAdapter
}
