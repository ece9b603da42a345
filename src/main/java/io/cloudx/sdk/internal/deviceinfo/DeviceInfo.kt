package io.cloudx.sdk.internal.deviceinfo

/**
 * What the SDK reports about the device in config and bid requests.
 *
 * @property os always "android"
 * @property isTablet true when the smallest screen width is at least 600 dp
 * @property screenWidthPx width of the display in pixels, in the current orientation
 * @property pixelRatio physical pixels per density-independent pixel
 * @property language ISO-639 language code of the default locale, e.g. "en"
 */
data class DeviceInfo(
    val os: String,
    val osVersion: String,
    val model: String,
    val manufacturer: String,
    val isTablet: Boolean,
    val screenWidthPx: Int,
    val screenHeightPx: Int,
    val pixelRatio: Float,
    val language: String,
)
