/*
 * Holds the adapter and InMobi SDK version strings as constants.
 */
package io.cloudx.adapter.inmobi

internal const val AdapterVersion = "3.0.0"

internal const val InMobiSdkVersion = "11.1.1"
