package io.cloudx.sdk.internal.state

/**
 * An in-memory storage for key-value pairs with separate namespaces for user and app data.
 * 
 * This class provides isolated storage for user-specific and app-specific data,
 * making it easy to manage different types of key-value pairs independently.
 */
internal object SdkKeyValueState {
    /**
     * Hashed user ID.
     */
    var hashedUserId: String? = null
    /**
     * Map to store user-specific key-value pairs.
     */
    val userKeyValues: MutableMap<String, String> = mutableMapOf()

    /**
     * Map to store app-specific key-value pairs.
     */
    val appKeyValues: MutableMap<String, String> = mutableMapOf()

    /**
     * Clears all stored data (hashed user ID and both user and app key-value pairs).
     */
    fun clear() {
        // Resets all three stores together, so no user ID is left paired with stale values.
        hashedUserId = null
        userKeyValues.clear()
        appKeyValues.clear()
    }
}
