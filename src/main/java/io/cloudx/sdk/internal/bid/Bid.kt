/*
 * Holds one bid's markup, revenue, network, rank and optional deal and creative IDs, alongside its
 * raw JSON and adapter extras.
 */
package io.cloudx.sdk.internal.bid

import android.os.Bundle
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.renderer.CreativeType
import org.json.JSONObject

internal data class Bid(
    val id: String,
    val adm: String,
    val revenue: Double,
    val adNetwork: AdNetwork,
    val rank: Int,
    val adapterExtras: Bundle,
    val rawJson: JSONObject,
    val creativeType: CreativeType? = null,
    val dealId: String? = null,
    val creativeId: String? = null,
    val roundId: String? = null,
    val lineItemId: String? = null
) {
    /**
     * Read from adapterExtras on every access, so it is null when the bundle has no "placement_id"
     * string.
     */
    val networkPlacement: String? get() = adapterExtras.getString("placement_id")
}
