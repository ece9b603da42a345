package io.cloudx.sdk

/**
 * The reward an ad unit grants, as configured for it on the server: a [label] (e.g. "coins") and
 * an [amount].
 */
data class CloudXReward(
    val label: String,
    val amount: Int
)
