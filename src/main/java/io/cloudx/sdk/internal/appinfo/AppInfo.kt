/*
 * Holds the host app's package name and version string as a value.
 */
package io.cloudx.sdk.internal.appinfo

data class AppInfo(
    val packageName: String,
    val appVersion: String,
)
