/*
 * Callback that opens an external URI and reports whether it succeeded.
 */
package io.cloudx.sdk.internal.renderer

fun interface ExternalLinkHandler {

    operator fun invoke(uri: String): Boolean
}
