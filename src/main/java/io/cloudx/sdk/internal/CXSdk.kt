package io.cloudx.sdk.internal

import android.content.Context
import io.cloudx.sdk.internal.initialization.InitializationService
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds the SDK's initialization state and, once initialized, the [CXSdkContext] that
 * [InitializationService] built. Ads wait on [initState] to get their manager factories.
 */
internal class CXSdk private constructor(
    private val initializationService: InitializationService = InitializationService(),
) {
    private val logger = CXLogger.forComponent("CXSdk")

    private val _initState = MutableStateFlow<InitializationState>(InitializationState.Uninitialized)
    val initState: StateFlow<InitializationState> = _initState.asStateFlow()

    /**
     * Serializes initialize calls: a call made while another runs waits for it, then returns at
     * once if that one succeeded.
     */
    private val initMutex = Mutex()

    val isInitialized: Boolean
        get() = _initState.value is InitializationState.Initialized

    /**
     * Initializes the SDK with [appKey] unless it is already initialized. On failure the state
     * goes back to [InitializationState.Uninitialized] and the error is returned.
     */
    suspend fun initialize(
        context: Context,
        appKey: String,
        pluginVersion: String?,
    ): CXResult<Unit> = initMutex.withLock {
        if (_initState.value is InitializationState.Initialized) {
            logger.i("SDK already initialized")
            return@withLock Unit.toSuccess()
        }

        _initState.value = InitializationState.Initializing
        when (val result = initializationService.initialize(context, appKey, pluginVersion)) {
            is CXResult.Success -> {
                _initState.value = InitializationState.Initialized(result.value)
                logger.i("SDK initialized")
                Unit.toSuccess()
            }

            is CXResult.Failure -> {
                _initState.value = InitializationState.Uninitialized
                logger.e("SDK initialization failed: ${result.error}")
                result
            }
        }
    }

    companion object {
        private val sharedInstance: CXSdk by lazy { CXSdk() }

        fun getInstance(): CXSdk = sharedInstance
    }
}
