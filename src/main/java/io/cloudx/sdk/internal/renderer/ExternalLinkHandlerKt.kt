/*
 * Launches a URI in a Custom Tab whose URL bar hides on scroll.
 */
@file:JvmName("ExternalLinkHandlerKt")

package io.cloudx.sdk.internal.renderer

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

internal fun Context.tryStartCustomTabs(uri: String): Boolean {
    return try {
        val customTabsIntent = CustomTabsIntent.Builder()
            .setUrlBarHidingEnabled(true)
            .build()

        customTabsIntent.launchUrl(this, Uri.parse(uri))
        true
    } catch (_: Exception) {
        // Any exception from building or launching is caught here and reported as false.
        false
    }
}
