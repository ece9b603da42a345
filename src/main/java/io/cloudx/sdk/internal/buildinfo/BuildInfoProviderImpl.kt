/*
 * Reads each property from android.os.Build on every access, giving the shared version checks real
 * device values.
 */
package io.cloudx.sdk.internal.buildinfo

import android.os.Build

internal class BuildInfoProviderImpl : BuildInfoProvider {
    override val sdkInt: Int get() = Build.VERSION.SDK_INT
    override val manufacturer: String get() = Build.MANUFACTURER
    override val model: String get() = Build.MODEL
    override val hardware: String get() = Build.HARDWARE
    override val versionRelease: String get() = Build.VERSION.RELEASE
}
