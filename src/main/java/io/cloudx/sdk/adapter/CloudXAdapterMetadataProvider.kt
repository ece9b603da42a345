/*
 * Exposes two read-only version strings, networkSdkVersion and adapterVersion.
 */
package io.cloudx.sdk.adapter

interface CloudXAdapterMetadataProvider {
    val networkSdkVersion: String
    val adapterVersion: String
}
