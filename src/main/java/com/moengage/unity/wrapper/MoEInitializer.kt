package com.moengage.unity.wrapper

import android.content.Context
import com.moengage.core.MoEngage

/**
 * Initialises MoEngage for a Unity app from the app's own [MoEngage.Builder].
 */
object MoEInitializer {

    /**
     * Builds [builder] and makes the result MoEngage's default instance.
     */
    fun initialiseDefaultInstance(context: Context, builder: MoEngage.Builder) {
        MoEngage.initialiseDefaultInstance(builder.build())
    }
}
