/*
 * Callback pair through which an adapter adds or removes its banner view.
 */
package io.cloudx.sdk.adapter

import android.view.View

interface CloudXAdViewAdapterContainer {
    fun onAdd(bannerView: View)
    fun onRemove(bannerView: View)
}
