/*
 * Exposes an sdkVersion string; each of the three adapter factory interfaces extends it.
 */
package io.cloudx.sdk.adapter

interface CloudXAdapterMetaData {
    val sdkVersion: String
}
