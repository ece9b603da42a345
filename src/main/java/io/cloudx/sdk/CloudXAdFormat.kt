/*
 * Supplies four shared ad format instances, each exposing only a name string through the
 * interface.
 */
package io.cloudx.sdk

interface CloudXAdFormat {

    val name: String

    companion object {

        @JvmStatic
        val BANNER: CloudXAdFormat = of("BANNER")

        @JvmStatic
        val MREC: CloudXAdFormat = of("MREC")

        @JvmStatic
        val INTERSTITIAL: CloudXAdFormat = of("INTERSTITIAL")

        @JvmStatic
        val REWARDED: CloudXAdFormat = of("REWARDED")

        /**
         * Each call yields a distinct anonymous object, so formats compare by identity, not by
         * name.
         */
        private fun of(formatName: String) = object : CloudXAdFormat {
            override val name: String = formatName
        }
    }
}
