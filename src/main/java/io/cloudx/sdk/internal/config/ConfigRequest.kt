/*
 * Holds the app, device, advertising and adapter details of a config request; createConfigRequest
 * fills it and toJson turns it into a JSON string.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.initialization.AdapterMetadata

data class ConfigRequest(
    val bundle: String,
    val os: String,
    val osVersion: String,
    val deviceModel: String,
    val deviceManufacturer: String,
    val sdkVersion: String,
    val pluginVersion: String?,
    val advertisingId: String,
    val ifv: String?,
    val dnt: Boolean,
    val adapterMetadata: List<AdapterMetadata>,
)
