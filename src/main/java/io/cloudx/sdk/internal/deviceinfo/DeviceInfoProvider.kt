/*
 * Builds one DeviceInfo from Build constants, the display metrics and configuration of the
 * context's resources, and the default locale; callers get a shared provider through instance().
 */
package io.cloudx.sdk.internal.deviceinfo

import android.content.Context
import android.os.Build
import io.cloudx.sdk.internal.util.ContextSingleton
import java.util.Locale

/**
 * Reads [DeviceInfo] from [Build] and the context's resources. Every call reads afresh, so the
 * screen size follows the current orientation.
 */
class DeviceInfoProvider(private val context: Context) {

    /**
     * Nullable Build strings become empty through orEmpty, so the OS version, model and
     * manufacturer are never null.
     */
    fun getDeviceInfo(): DeviceInfo {
        val resources = context.resources
        val metrics = resources.displayMetrics
        return DeviceInfo(
            os = "android",
            osVersion = Build.VERSION.RELEASE.orEmpty(),
            model = Build.MODEL.orEmpty(),
            manufacturer = Build.MANUFACTURER.orEmpty(),
            isTablet = resources.configuration.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP,
            screenWidthPx = metrics.widthPixels,
            screenHeightPx = metrics.heightPixels,
            pixelRatio = metrics.density,
            language = Locale.getDefault().language,
        )
    }

    companion object {
        /**
         * Compared with smallestScreenWidthDp, which does not change with orientation: a 411 dp
         * phone is not a tablet, and an 800 dp tablet is.
         */
        private const val TABLET_MIN_WIDTH_DP = 600

        private val singleton = ContextSingleton { DeviceInfoProvider(it) }

        fun instance(context: Context): DeviceInfoProvider = singleton.get(context)
    }
}
