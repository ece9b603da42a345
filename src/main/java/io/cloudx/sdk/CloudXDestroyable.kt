package io.cloudx.sdk

/**
 * Something that holds resources until [destroy] is called; it must not be used afterwards.
 */
interface CloudXDestroyable {
    fun destroy()
}
