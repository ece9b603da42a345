/*
 * Opens external links in a Custom Tab; returns false when launching throws.
 */
package io.cloudx.sdk.internal.renderer

import android.content.Context

internal class ExternalLinkHandlerImpl(private val context: Context) : ExternalLinkHandler{

    override fun invoke(uri: String): Boolean =
        context.tryStartCustomTabs(uri)
}
