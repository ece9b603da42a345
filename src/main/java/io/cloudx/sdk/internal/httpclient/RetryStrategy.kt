package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.withIOContext
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

private val logger = CXLogger.forComponent("HttpRetry")

/**
 * Executes HTTP request with configurable retry strategy.
 *
 * @receiver OkHttpClient instance
 * @param request HTTP request to execute
 * @param retry Retry strategy (default: None for no retry)
 * @param timeoutMs Optional call timeout in milliseconds. If provided, overrides the client's default callTimeout.
 *                  This allows per-request timeout customization without creating separate client instances.
 * @return HTTP response
 * @throws IOException if request fails after all retries or on non-retryable errors
 *
 * Timeout behavior:
 * - If timeoutMs is provided: uses that timeout for the call
 * - Otherwise: uses client's default callTimeout
 * - InterruptedIOException (e.g. timeout) is never retried
 * - Each retry attempt gets the full timeout duration
 * - Default client callTimeout is 30s (configured in CloudXHttpClient)
 */
suspend fun OkHttpClient.executeWithRetry(
    request: Request,
    retry: RetryStrategy = RetryStrategy.None,
    timeoutMs: Long? = null
): Response = withIOContext {
    // This is set only when an attempt throws a non-interrupted IOException.
    var lastException: IOException? = null

    repeat(retry.maxAttempts) { attempt ->
        val isLastAttempt = attempt == retry.maxAttempts - 1
        try {
            val response = executeCall(this@executeWithRetry, request, timeoutMs)

            when {
                // On the last attempt a retryable status such as 503 is returned to the caller
                // unchanged, not thrown.
                !shouldRetry(response.code) || isLastAttempt -> return@withIOContext response
                else -> {
                    val code = response.code
                    // Retry-After is read before close. Closing releases the connection so the
                    // next attempt can reuse it.
                    val retryAfterMs = parseRetryAfter(response)
                    response.close()
                    delayBeforeRetry(retry, attempt, behaviorName = "HTTP $code", retryAfterMs)
                }
            }
        } catch (e: InterruptedIOException) {
            // Timeouts are rethrown at once and never retried. This catch must stay before the
            // IOException catch because InterruptedIOException is a subclass of it.
            throw e
        } catch (e: IOException) {
            lastException = e
            if (!isLastAttempt) {
                delayBeforeRetry(retry, attempt, behaviorName = "error")
            }
        }
    }

    // With RetryStrategy.None there was only one attempt, so nothing extra is logged.
    if (retry.maxAttempts > 1) {
        logger.w("Request failed after ${retry.maxAttempts} attempts")
    }
    // This is reached only when the last attempt threw a non-interrupted IOException, which set
    // lastException.
    throw lastException!!
}

private fun executeCall(
    client: OkHttpClient,
    request: Request,
    timeoutMs: Long?
): Response {
    val call = client.newCall(request).apply {
        timeoutMs?.let {
            // This replaces callTimeout for this Call only, so each attempt gets the full
            // timeoutMs.
            timeout().timeout(it, TimeUnit.MILLISECONDS)
        }
    }
    return call.execute()
}

private suspend fun delayBeforeRetry(
    retry: RetryStrategy,
    attempt: Int,
    behaviorName: String,
    retryAfterMs: Long? = null
) {
    val delayMs = calculateDelay(retry, attempt, retryAfterMs)
    // attempt is zero-based and names the attempt that just failed. After attempt 0 of 3 this logs
    // "Attempt 2/3".
    logger.d("Attempt ${attempt + 2}/${retry.maxAttempts} after $behaviorName, waiting ${delayMs}ms")
    delay(delayMs)
}

/**
 * Calculates delay based on strategy type and retry attempt.
 *
 * @param strategy Retry strategy
 * @param attempt Zero-based attempt number
 * @param retryAfterMs Optional retry delay from server Retry-After header
 * @return Delay in milliseconds
 *
 * Priority:
 * 1. Server Retry-After header (if provided)
 * 2. Calculated delay from strategy (constant/exponential)
 *
 * Exponential backoff: delay = min(baseDelay * 2^attempt, maxDelay) + random(0, delay / 10 + 1)
 * Constant backoff: delay = fixedDelay + random(0, randomizationMs)
 */
private fun calculateDelay(strategy: RetryStrategy, attempt: Int, retryAfterMs: Long?): Long {
    // A server-supplied delay is used as-is, with no jitter. Error retries pass null here.
    if (retryAfterMs != null) return retryAfterMs

    return when (strategy) {
        RetryStrategy.None -> 0L
        is RetryStrategy.Constant -> {
            val jitter = if (strategy.randomizationMs > 0) {
                // nextLong(bound) returns a value from 0 to bound-1, so jitter is below
                // randomizationMs.
                Random.nextLong(strategy.randomizationMs)
            } else 0L
            strategy.delayMs + jitter
        }

        is RetryStrategy.Exponential -> {
            // Example: base 500, attempt 2 gives 500*4=2000. With maxDelay 1500 this caps to 1500,
            // and jitter is 0..150.
            val exponentialBase = strategy.baseDelayMs * 2.0.pow(attempt).toLong()
            val cappedDelay = min(exponentialBase, strategy.maxDelayMs)
            // The +1 keeps the bound positive when cappedDelay is below 10, because nextLong
            // requires bound > 0.
            val jitter = Random.nextLong(cappedDelay / EXPONENTIAL_JITTER_DIVISOR + 1)
            cappedDelay + jitter
        }
    }
}

/**
 * Parses Retry-After header and converts to milliseconds.
 * Supports integer seconds format (other formats return null).
 * Capped at 30 seconds to prevent excessive delays.
 *
 * @param response HTTP response potentially containing Retry-After header
 * @return Delay in milliseconds, or null if header is missing/unparseable
 */
private fun parseRetryAfter(response: Response): Long? {
    val retryAfter = response.header("Retry-After") ?: return null

    // "120" gives 120000, capped to 30000. An HTTP-date yields null, and the strategy delay is
    // used. A negative value makes delay return immediately.
    return retryAfter.toLongOrNull()
        ?.let { (it * 1000).coerceAtMost(MAX_RETRY_AFTER_MS) }
        ?.also { logger.d("Using Retry-After header: ${retryAfter}s") }
        ?: null.also { logger.d("Ignoring unparseable Retry-After: $retryAfter") }
}

/**
 * Determines if a status code should trigger retry.
 *
 * Retryable codes:
 * - 500-599: Server errors (transient failures)
 * - 429: Too Many Requests (rate limiting)
 * - 408: Request Timeout
 *
 * All other codes are not retried.
 */
private fun shouldRetry(statusCode: Int): Boolean =
    statusCode in 500..599 || statusCode == 429 || statusCode == 408

private const val MAX_RETRY_AFTER_MS = 30_000L
private const val EXPONENTIAL_JITTER_DIVISOR = 10

/**
 * How [executeWithRetry] repeats a request after a retryable HTTP status or an I/O error.
 *
 * [maxAttempts] counts every send, the first one included: a strategy with `maxRetries = 2` sends a
 * request at most three times.
 */
sealed class RetryStrategy(val maxAttempts: Int) {

    /** A single attempt, never repeated. */
    data object None : RetryStrategy(1)

    /**
     * Waits [delayMs] plus a random 0 until [randomizationMs] between attempts.
     */
    data class Constant(
        val maxRetries: Int,
        val delayMs: Long = 1_000L,
        val randomizationMs: Long = 500L,
    ) : RetryStrategy(maxRetries + 1)

    /**
     * Waits [baseDelayMs] doubled per attempt, capped at [maxDelayMs], plus up to a tenth of that
     * as jitter.
     */
    data class Exponential(
        val maxRetries: Int,
        val baseDelayMs: Long = 1_000L,
        val maxDelayMs: Long = 10_000L,
    ) : RetryStrategy(maxRetries + 1)
}
