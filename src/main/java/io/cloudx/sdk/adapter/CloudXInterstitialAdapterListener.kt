package io.cloudx.sdk.adapter

/**
 * Callbacks of an interstitial adapter; failures arrive through the inherited onError.
 */
interface CloudXInterstitialAdapterListener : CloudXAdapterErrorListener {
    fun onLoad()
    fun onShow()
    fun onImpression()
    fun onClick()
    fun onHide()
}
