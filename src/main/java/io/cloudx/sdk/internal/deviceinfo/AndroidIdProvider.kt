package io.cloudx.sdk.internal.deviceinfo

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ContextSingleton

/**
 * Reads the device's Android ID (`Settings.Secure.ANDROID_ID`), sent as the vendor id (ifv).
 */
internal class AndroidIdProvider(private val context: Context) {

    private val logger = CXLogger.forComponent("AndroidIdProvider")

    /**
     * The Android ID, or null when it is blank or cannot be read.
     */
    @SuppressLint("HardwareIds")
    fun getAndroidId(): String? = try {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        logger.w("Failed to read Android ID", e)
        null
    }

    companion object {
        private val singleton = ContextSingleton { AndroidIdProvider(it) }

        fun instance(context: Context): AndroidIdProvider = singleton.get(context)
    }
}
