/*
 * Merges revenue events from several ILRD providers into one shared flow. subscribe() asks each
 * provider to subscribe, and for each one that succeeds it starts a coroutine in scope that
 * re-emits that provider's events into the shared flow. unsubscribe() asks every provider to stop,
 * then cancels those coroutines. The forwardingJobs list is the state the two calls share, and
 * unsubscribe empties it.
 */
package io.cloudx.sdk.internal.ilrd

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.ilrd.provider.IlrdProvider
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toFailure
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Manages the ILRD pipeline.
 *
 * Handles subscribing the providers and provides a cleanup method. Events from the
 * subscribed providers are forwarded through a `SharedFlow`.
 */
internal class IlrdService(
    private val providers: Map<IlrdProvider.Platform, IlrdProvider>,
    private val scope: CoroutineScope = ThreadUtils.createIOScope(TAG)
) {

    private val logger = CXLogger.forComponent(TAG)

    /**
     * Default settings mean no replay and no buffer: emit suspends the forwarding coroutine until
     * every current collector has taken the event, and events emitted while nobody collects are
     * dropped.
     */
    private val _events = MutableSharedFlow<IlrdProviderEvent>()
    val events: SharedFlow<IlrdProviderEvent> = _events.asSharedFlow()

    // The forwarding coroutines of the current subscription; unsubscribe cancels them.
    private val forwardingJobs = mutableListOf<Job>()

    /**
     * Start observing revenue from all providers.
     *
     * Fails only if all providers fail.
     */
    fun subscribe(): CXResult<Unit> {
        // Becomes true on the first success. With two providers where one fails, the result is
        // success. An empty map or all providers failing gives failure.
        var subscribed = false

        providers.values.forEach { provider ->
            when (val result = provider.subscribe()) {
                is CXResult.Success -> {
                    subscribed = true

                    // The coroutine runs in scope, so a slow collector suspends this forwarder
                    // rather than the caller of subscribe.
                    forwardingJobs += provider.events
                        .onEach { _events.emit(it) }
                        .launchIn(scope)
                }
                is CXResult.Failure -> {
                    logger.w("ILRD provider ${provider.platform} failed to subscribe: ${result.error.formattedMessage}")
                }
            }
        }

        return if (subscribed) {
            Unit.toSuccess()
        } else {
            CloudXErrorCode.INTERNAL_ERROR.toFailure(
                "All ILRD providers failed to subscribe"
            )
        }
    }

    /**
     * Stop observing revenue from all providers.
     */
    fun unsubscribe() {
        // Providers whose subscribe failed are asked too. Failures are only logged, and the loop
        // goes on to the rest.
        for (provider in providers.values) {
            val result = provider.unsubscribe()
            if (result is CXResult.Failure) {
                logger.w("ILRD provider ${provider.platform} failed to unsubscribe: ${result.error.formattedMessage}")
            }
        }
        // Clearing after cancelling means a later subscribe starts from an empty list.
        forwardingJobs.forEach { it.cancel() }
        forwardingJobs.clear()
    }

    private companion object {
        const val TAG = "IlrdService"
    }
}
