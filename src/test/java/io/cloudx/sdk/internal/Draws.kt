package io.cloudx.sdk.internal

import kotlin.random.Random

/** Random draws taken in order from [draws]. */
class Draws(vararg val draws: Double) : Random() {
    private var next = 0
    override fun nextBits(bitCount: Int) = 0
    override fun nextDouble() = draws[next++]
}
