/*
 * Single error callback, inherited by CloudXRewardedAdapterListener in this package.
 */
package io.cloudx.sdk.adapter

import io.cloudx.sdk.CloudXError

interface CloudXAdapterErrorListener {
    fun onError(error: CloudXError)
}
