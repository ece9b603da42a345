package io.cloudx.sdk

/**
 * What [CloudX.initialize] needs: the app key issued by CloudX and, for engine plugins, the
 * plugin's version. Create it with [builder].
 */
class CloudXInitializationConfiguration private constructor(
    val appKey: String,
    val pluginVersion: String?,
) {

    class Builder internal constructor(private val appKey: String) {
        private var pluginVersion: String? = null

        /** The version of the engine plugin calling the SDK; none by default. */
        fun setPluginVersion(pluginVersion: String): Builder = apply {
            this.pluginVersion = pluginVersion
        }

        fun build(): CloudXInitializationConfiguration =
            CloudXInitializationConfiguration(appKey, pluginVersion)
    }

    companion object {
        @JvmStatic
        fun builder(appKey: String): Builder = Builder(appKey)
    }
}
