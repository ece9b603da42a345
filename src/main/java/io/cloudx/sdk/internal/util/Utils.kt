package io.cloudx.sdk.internal.util

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import io.cloudx.sdk.internal.ScopedLogger
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

/**
 * One instance per process, created from the application context on first use.
 */
class ContextSingleton<T>(private val create: (Context) -> T) {
    @Volatile
    private var instance: T? = null

    fun get(context: Context): T = instance ?: synchronized(this) {
        instance ?: create(context.applicationContext ?: context).also { instance = it }
    }
}

/**
 * Scopes for the SDK's long-lived components. A failing child does not cancel its siblings.
 */
object ThreadUtils {
    fun createIOScope(tag: String): CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName(tag))

    fun createMainScope(tag: String): CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main + CoroutineName(tag))
}

suspend fun <T> withIOContext(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.IO, block)

suspend fun <T> withMainContext(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.Main, block)

/**
 * Logs and returns true when [isDestroyed], so the caller can return before doing [operation].
 */
internal fun guardDestroyed(isDestroyed: Boolean, logger: ScopedLogger, operation: String): Boolean {
    if (isDestroyed) logger.w("$operation() called after destroy(); ignored")
    return isDestroyed
}

/** SHA-256 of the trimmed, lower-cased string, as lower-case hex. */
fun String.normalizeAndHash(): String =
    MessageDigest.getInstance("SHA-256")
        .digest(trim().lowercase(Locale.ROOT).toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

fun randomUUID(): String = UUID.randomUUID().toString()

fun utcNowEpochMillis(): Long = System.currentTimeMillis()

/**
 * The app's default SharedPreferences, where CMPs store the IAB strings (IABTCF_*, IABUSPrivacy_String,
 * IABGPP_*).
 */
@Suppress("DEPRECATION")
fun createIabSharedPreferences(context: Context): SharedPreferences =
    PreferenceManager.getDefaultSharedPreferences(context.applicationContext ?: context)
