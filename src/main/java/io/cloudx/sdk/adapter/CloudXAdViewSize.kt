package io.cloudx.sdk.adapter

/**
 * A banner size in dp: width [w] and height [h].
 */
data class CloudXAdViewSize(val w: Int, val h: Int) {

    companion object {
        /** The standard 320x50 banner. */
        @JvmField
        val Standard = CloudXAdViewSize(320, 50)

        /** The 300x250 medium rectangle. */
        @JvmField
        val MREC = CloudXAdViewSize(300, 250)
    }
}
