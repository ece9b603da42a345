package io.cloudx.sdk

/**
 * Receives the outcome of [CloudX.initialize], on the main thread.
 */
interface CloudXInitializationListener {
    /** The config was fetched and the SDK is ready to load ads. */
    fun onInitialized()

    /**
     * Initialization did not complete: for example the app key was rejected, the config request
     * failed, or the server has disabled the SDK ([CloudXErrorCode.SDK_DISABLED]).
     */
    fun onInitializationFailed(cloudXError: CloudXError)
}
