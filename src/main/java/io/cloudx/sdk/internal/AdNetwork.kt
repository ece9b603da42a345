/*
 * Represents ad networks as a sealed hierarchy: six fixed singletons plus Unknown, which carries
 * any other network name.
 */
package io.cloudx.sdk.internal

sealed class AdNetwork(val networkName: String) {
    companion object {
        /**
         * Filled lazily by reflection with object instances only, so it lists the six singletons
         * and never an Unknown.
         */
        val entries: List<AdNetwork> by lazy {
            AdNetwork::class.sealedSubclasses
                .mapNotNull { it.objectInstance }  // Get object instances
                .filter { it !is Unknown }         // Exclude Unknown class
        }
    }

    data object Meta : AdNetwork("Meta")
    data object InMobi : AdNetwork("InMobi")
    data object Vungle : AdNetwork("Vungle")
    data object UnityAds : AdNetwork("Unity Ads")
    data object Mintegral : AdNetwork("Mintegral")
    data object CloudX : AdNetwork("CloudX")
    data class Unknown(val name: String) : AdNetwork(name)
}
