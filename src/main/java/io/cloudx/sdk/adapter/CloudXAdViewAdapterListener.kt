package io.cloudx.sdk.adapter

/**
 * Callbacks of a banner adapter; failures arrive through the inherited onError.
 */
interface CloudXAdViewAdapterListener : CloudXAdapterErrorListener {
    fun onLoad()
    fun onShow()
    fun onImpression()
    fun onClick()
    fun onHide()
}
