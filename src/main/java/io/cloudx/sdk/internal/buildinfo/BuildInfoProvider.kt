/*
 * Exposes device build details, and derives the version checks from sdkInt alone, so
 * implementations supply only raw values.
 */
package io.cloudx.sdk.internal.buildinfo

import android.os.Build

internal interface BuildInfoProvider {
    val sdkInt: Int
    /**
     * Inclusive: an sdkInt equal to N counts as Nougat.
     */
    fun isAtLeastNougat(): Boolean = sdkInt >= Build.VERSION_CODES.N
    fun isAtLeastTiramisu(): Boolean = sdkInt >= Build.VERSION_CODES.TIRAMISU
    fun isAtLeastR(): Boolean = sdkInt >= Build.VERSION_CODES.R
    val manufacturer: String
    val model: String
    val hardware: String
    val versionRelease: String
}
