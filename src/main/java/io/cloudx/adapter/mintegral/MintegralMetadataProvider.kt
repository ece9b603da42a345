package io.cloudx.adapter.mintegral

/**
 * Version of the Mintegral adapter.
 */
internal const val AdapterVersion = "3.0.0"

/**
 * Version of the Mintegral SDK that this adapter integrates with.
 */
internal const val MintegralSdkVersion = "17.0.91"
