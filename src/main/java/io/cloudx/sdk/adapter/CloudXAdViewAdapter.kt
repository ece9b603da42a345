package io.cloudx.sdk.adapter

import io.cloudx.sdk.CloudXDestroyable

/**
 * A network's banner or MREC. load adds the network's view to the container it was created with;
 * destroy removes it.
 */
interface CloudXAdViewAdapter : CloudXDestroyable {
    fun load()
}
