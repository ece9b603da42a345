package io.cloudx.sdk.internal.tracker.metrics

import io.cloudx.sdk.internal.config.Config

/**
 * What a metric measures. [typeName] is the event name it is posted under.
 */
internal sealed class MetricsType(val typeName: String) {

    /** Whether the config asks for this metric. */
    abstract fun isEnabled(config: Config.MetricsConfig): Boolean

    /**
     * Network calls and adapter operations. Tracked when `networkCallsEnabled` is true and the
     * metric's own flag is not false (unset follows `networkCallsEnabled`).
     */
    sealed class Network(typeName: String, private val flag: (Config.MetricsConfig) -> Boolean?) :
        MetricsType(typeName) {
        override fun isEnabled(config: Config.MetricsConfig): Boolean =
            config.networkCallsEnabled == true && flag(config) != false

        data object SdkInit : Network("network_call_sdk_init_req", { it.networkCallsInitSdkReqEnabled })
        data object GeoApi : Network("network_call_geo_req", { it.networkCallsGeoReqEnabled })
        data object BidRequest : Network("network_call_bid_req", { it.networkCallsBidReqEnabled })
        data object AdapterInit : Network("network_call_adapter_init", { it.networkCallsAdapterInitEnabled })
        data object AdapterLoad : Network("network_call_adapter_load", { it.networkCallsAdapterLoadEnabled })
        data object AdapterError : Network("network_call_adapter_error", { it.networkCallsAdapterErrorEnabled })
        data object TimeToFirstAd : Network("network_call_time_to_first_ad", { it.networkCallsTimeToFirstAdEnabled })
        data object BidToken : Network("network_call_bid_token", { it.networkCallsBidTokenEnabled })
    }

    /** Calls of the public SDK API. Tracked when `sdkApiCallsEnabled` is true. */
    sealed class Method(typeName: String) : MetricsType(typeName) {
        override fun isEnabled(config: Config.MetricsConfig): Boolean = config.sdkApiCallsEnabled == true

        data object BannerRefresh : Method("method_banner_refresh")
    }
}
