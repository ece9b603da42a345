/*
 * Applies privacy settings to an adapter; @Throws declares JSONException so Java callers must
 * handle it.
 */
package io.cloudx.sdk.adapter

import android.content.Context
import org.json.JSONException

interface CloudXAdapterPrivacyHandler {
    @Throws(JSONException::class)
    fun updatePrivacySettings(context: Context, settings: CloudXAdapterPrivacySettings)
}
