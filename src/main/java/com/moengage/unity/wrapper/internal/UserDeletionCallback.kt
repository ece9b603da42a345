package com.moengage.unity.wrapper.internal

/**
 * Callback to notify unity about user deletion
 */
internal interface UserDeletionCallback {

    /**
     * Notifies registered callback about user deletion result
     *
     * @param result payload as stringified Json containing user deletion result data
     */
    fun onResult(result: String)
}
