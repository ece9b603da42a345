/*
 * Collects the telemetry URLs for SDK events (init, bid request, load success, loss, impression,
 * click, reward, error) from a Config, one nullable field per event.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.config.Config

/**
 * Endpoint URLs for event-based SDK telemetry collection
 */
internal data class EventTelemetryEndpoints(
    val init: String?,
    val bidReq: String?,
    val loadSuccess: String?,
    val loss: String?,
    val impression: String?,
    val click: String?,
    val reward: String?,
    val error: String?
) {
    companion object {
        /**
         * Copies each Config URL property into the matching field without validation, so a null or
         * blank value in Config passes through unchanged.
         */
        fun create(config: Config): EventTelemetryEndpoints {
            return EventTelemetryEndpoints(
                init = config.sdkInitEndpointUrl,
                bidReq = config.sdkBidReqEndpointUrl,
                loadSuccess = config.sdkLoadSuccessEndpointUrl,
                loss = config.sdkLossEndpointUrl,
                impression = config.sdkImpressionEndpointUrl,
                click = config.sdkClickEndpointUrl,
                reward = config.sdkRewardEndpointUrl,
                error = config.sdkErrorEndpointUrl
            )
        }
    }
}
