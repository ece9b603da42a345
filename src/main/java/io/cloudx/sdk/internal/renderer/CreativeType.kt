/*
 * Ad markup kinds that the renderer factories choose an adapter by.
 */
package io.cloudx.sdk.internal.renderer

enum class CreativeType {
    HTML,
    MRAID,
    VAST,
    ;

    companion object {
        fun from(value: String): CreativeType? {
            // Matching ignores case, so "html" gives HTML; any other string gives null.
            return when(value.uppercase()) {
                "HTML" -> HTML
                "MRAID" -> MRAID
                "VAST" -> VAST
                else -> null
            }
        }
    }
}
