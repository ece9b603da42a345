package io.cloudx.sdk.internal.store

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ScopedLogger
import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Append-only file-backed store for pending events.
 *
 * Events are stored as newline-delimited serialized strings in a single file.
 * On flush, the file is read and then deleted to prevent duplicate delivery.
 *
 * Thread-safe: all operations are serialized by a [Mutex].
 *
 * @param T The event type for this store.
 */
internal class CXPendingEventStore<T>(
    private val file: File,
    private val serialize: (T) -> String,
    private val deserialize: (String) -> T,
) {
    /**
     * Serializes append and flush within one instance only. Two instances on the same file are not
     * coordinated.
     */
    private val mutex = Mutex()
    private val logger: ScopedLogger = CXLogger.forComponent("CXPendingEventStore")

    /**
     * Appends a single serialized event as a line to the pending events file.
     * Creates the parent directory and file if they don't exist.
     */
    suspend fun append(event: T) {
        mutex.withLock {
            try {
                file.parentFile?.mkdirs()
                // One event per line, so serialize must not emit a newline. One that did would
                // split into separately deserialized lines.
                file.appendText(serialize(event) + "\n")
            } catch (e: Exception) {
                // Failures are logged and the event is dropped, so append does not throw for
                // ordinary exceptions.
                logger.e("Failed to append event to ${file.name}: ${e.message}")
            }
        }
    }

    /**
     * Reads all pending events from the file, deletes the file, and returns parsed events.
     *
     * If the read fails, an empty list is returned and the file is left intact for the
     * next flush attempt. If the delete fails after a successful read, an empty list is
     * returned as well, so the same events are not delivered twice.
     *
     * Corrupt lines that cannot be deserialized are skipped with a warning log.
     *
     * @return List of successfully deserialized events, or empty list if file doesn't exist,
     * read fails or delete fails.
     */
    suspend fun readAllAndClear(): List<T> = mutex.withLock {
        if (!file.exists()) return@withLock emptyList()

        val lines = try {
            file.readLines()
        } catch (e: Exception) {
            logger.e("Failed to read ${file.name}: ${e.message}")
            return@withLock emptyList()
        }.filter { it.isNotBlank() }

        // Corrupt lines are skipped here and then deleted with the file, so they are discarded for
        // good.
        val events = lines.mapNotNull { line ->
            try {
                deserialize(line)
            } catch (e: Exception) {
                logger.w("Skipping corrupt line in ${file.name}: ${e.message}")
                null
            }
        }

        // Deleting only after parsing means a read failure leaves every line in place for the next
        // flush.
        val deleted = file.delete()
        if (!deleted) {
            // Returning events while the file stays would deliver them again on the next flush.
            logger.e("Failed to delete ${file.name}, skipping to prevent duplicate delivery")
            return@withLock emptyList()
        }

        events
    }
}
