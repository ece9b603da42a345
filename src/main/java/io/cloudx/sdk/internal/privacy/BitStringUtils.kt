package io.cloudx.sdk.internal.privacy

/**
 * Bit-level helpers for IAB strings (TCF v2 TC strings, GPP headers and sections), which are
 * base64url text where every character carries six bits, most significant bit first.
 *
 * Bits are handled as a String of '0' and '1' characters; offsets are zero-based.
 */
internal object BitStringUtils {

    private const val BASE64_URL_ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

    /**
     * Converts base64url text to its bits. Only the first '.'-separated segment is decoded (a TC
     * string's core segment, a GPP section's core sub-section); '=' padding is ignored.
     *
     * @throws IllegalArgumentException on a character outside the base64url alphabet
     */
    fun base64UrlToBits(value: String): String {
        val segment = value.substringBefore('.').trimEnd('=')
        val bits = StringBuilder(segment.length * 6)
        for (char in segment) {
            val index = BASE64_URL_ALPHABET.indexOf(char)
            require(index >= 0) { "Invalid base64url character '$char'" }
            for (shift in 5 downTo 0) {
                bits.append(if ((index shr shift) and 1 == 1) '1' else '0')
            }
        }
        return bits.toString()
    }

    /**
     * The bit at [offset].
     *
     * @throws IndexOutOfBoundsException when [offset] is past the end
     */
    fun readBit(bits: String, offset: Int): Boolean = bits[offset] == '1'

    /**
     * The unsigned integer in [length] bits starting at [offset].
     *
     * @throws IndexOutOfBoundsException when the field runs past the end
     */
    fun readInt(bits: String, offset: Int, length: Int): Int {
        if (offset < 0 || offset + length > bits.length) {
            throw IndexOutOfBoundsException("Field $offset+$length outside ${bits.length} bits")
        }
        var value = 0
        for (i in offset until offset + length) {
            value = (value shl 1) or (if (bits[i] == '1') 1 else 0)
        }
        return value
    }

    /**
     * Reads one Fibonacci-coded integer (as GPP headers use) starting at [offset]: bit i adds the
     * i-th Fibonacci number (1, 2, 3, 5, ...) and two consecutive '1' bits end the code.
     *
     * @return the value and the offset just after its terminating bit
     * @throws IndexOutOfBoundsException when the code is not terminated
     */
    fun readFibonacci(bits: String, offset: Int): Pair<Int, Int> {
        var value = 0
        var previousFib = 1
        var fib = 1
        var i = offset
        var lastBitSet = false
        while (true) {
            val set = readBit(bits, i)
            if (set && lastBitSet) return value to i + 1
            if (set) value += fib
            lastBitSet = set
            val next = previousFib + fib
            previousFib = fib
            fib = next
            i++
        }
    }
}
