package io.cloudx.sdk.internal.appinfo

import android.content.Context
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ContextSingleton

/**
 * Reads the host app's package name and version name from the package manager.
 */
internal class AppInfoProvider(private val context: Context) {

    private val logger = CXLogger.forComponent("AppInfoProvider")

    /**
     * The version name is empty when the package manager has none for this app.
     */
    fun getAppInfo(): AppInfo {
        val packageName = context.packageName
        val versionName = try {
            context.packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Exception) {
            logger.w("Failed to read app version", e)
            null
        }
        return AppInfo(packageName = packageName, appVersion = versionName.orEmpty())
    }

    /**
     * The package name trackers report as the app bundle.
     */
    fun effectivePackageName(): String = context.packageName

    companion object {
        private val singleton = ContextSingleton { AppInfoProvider(it) }

        fun instance(context: Context): AppInfoProvider = singleton.get(context)
    }
}
