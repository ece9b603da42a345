/*
 * Constructor-like function named after the interface, returning a CXAdapterMetaData built from
 * the given version.
 */
@file:JvmName("CloudXAdapterMetaDataKt")

package io.cloudx.sdk.adapter

import io.cloudx.sdk.internal.adapter.CXAdapterMetaData

fun CloudXAdapterMetaData(sdkVersion: String): CloudXAdapterMetaData {
    return CXAdapterMetaData(sdkVersion)
}
