package io.cloudx.sdk.internal.util

import io.cloudx.sdk.CloudXError

/**
 * The result of a call that can fail: a value, or the [CloudXError] that stopped it.
 */
sealed class CXResult<out T> {
    data class Success<out T>(val value: T) : CXResult<T>()
    data class Failure(val error: CloudXError) : CXResult<Nothing>()

    /** The value of a success; a failure's error is thrown. */
    fun requireSuccess(): T = when (this) {
        is Success -> value
        is Failure -> throw error
    }

    fun failureOrNull(): CloudXError? = (this as? Failure)?.error
}

fun <T> T.toSuccess(): CXResult<T> = CXResult.Success(this)

fun CloudXError.toFailure(): CXResult<Nothing> = CXResult.Failure(this)
