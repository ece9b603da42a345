/*
 * Serializes a ConfigRequest into a JSON object string with org.json, renaming some fields and
 * leaving out null optional values.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.toBidRequestString
import org.json.JSONArray
import org.json.JSONObject

fun ConfigRequest.toJson(): String = JSONObject().also {
    it.put("bundle", bundle)
    it.put("os", os)
    it.put("osVersion", osVersion)
    // Keys differ from property names: deviceModel goes out as model, deviceManufacturer as vendor
    // and advertisingId as ifa.
    it.put("model", deviceModel)
    it.put("vendor", deviceManufacturer)
    it.put("ifa", advertisingId)
    if (ifv != null) {
        it.put("ifv", ifv)
    }

    it.put("sdkVersion", this.sdkVersion)
    if (this.pluginVersion != null) {
        it.put("pluginVersion", this.pluginVersion)
    }

    it.put("dnt", dnt)
    // Each adapter becomes one object, kept in list order; an empty metadata list yields an empty
    // array.
    it.put("adapters", JSONArray().apply {
        adapterMetadata.forEach { metadata ->
            put(JSONObject().also { adapter ->
                adapter.put("network", metadata.network.toBidRequestString())
                adapter.put("adapterVersion", metadata.adapterVersion)
                adapter.put("networkSdkVersion", metadata.networkSdkVersion)
            })
        }
    })

}.toString()
