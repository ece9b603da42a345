package io.cloudx.sdk.internal.state

import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.randomUUID
import java.io.File

/**
 * Random UUID persisted in `noBackupFilesDir`.
 * If the file is missing or blank, a new UUID is generated and saved.
 */
internal class InstallIdProvider(private val context: Context) {

    /**
     * Read once per instance. A missing or blank file yields a new ID, so the ID stays stable only
     * while the file survives.
     */
    val installId: String by lazy {
        // noBackupFilesDir is left out of Android auto backup, so a restore onto another device
        // does not copy the ID.
        val file = File(context.noBackupFilesDir, "cloudx_install_id")
        file.takeIf { it.exists() }
            ?.readText()
            ?.takeIf { it.isNotBlank() }
            ?: generateAndSave(file)
    }

    private fun generateAndSave(file: File): String =
        randomUUID().also { file.writeText(it) }

    companion object {
        private val singleton = ContextSingleton { InstallIdProvider(it) }
        fun instance(context: Context): InstallIdProvider = singleton.get(context)
    }
}
