/*
 * Carries one metric's optional values from the code that measures it to MetricsTracker, which
 * puts the toJson result under the payload's `metric` key.
 */
package io.cloudx.sdk.internal.tracker.metrics

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.AdNetwork
import org.json.JSONObject

/**
 * The values of one metric, filled in builder style: each setter stores its value and returns
 * this instance. Values left unset are left out of the posted metric.
 */
internal class MetricsData {
    private var durationMs: Long? = null
    private var httpCode: Int? = null
    private var requestSize: Long? = null
    private var responseSize: Long? = null
    private var adNetwork: AdNetwork? = null
    private var error: CloudXError? = null
    private var cause: Throwable? = null

    fun durationMs(value: Long) = apply { durationMs = value }
    fun httpCode(value: Int) = apply { httpCode = value }
    fun requestSize(value: Long) = apply { requestSize = value }
    fun responseSize(value: Long) = apply { responseSize = value }
    fun adNetwork(value: AdNetwork) = apply { adNetwork = value }
    fun error(value: CloudXError) = apply { error = value }
    fun cause(value: Throwable) = apply { cause = value }

    /**
     * Each key appears only when its value was set, and a setter called twice keeps its last
     * value; for example, setting only httpCode(200) gives {"httpCode":200}.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        durationMs?.let { put("durationMs", it) }
        httpCode?.let { put("httpCode", it) }
        requestSize?.let { put("requestSize", it) }
        responseSize?.let { put("responseSize", it) }
        adNetwork?.let { put("adNetwork", it.networkName) }
        error?.let {
            // One error fills two keys: its nested code number and its message.
            put("errorCode", it.code.code)
            put("errorMessage", it.message)
        }
        // Only the throwable's class name and message are sent, not its stack trace.
        cause?.let { put("cause", it.toString()) }
    }
}
