/*
 * Turns a user deletion result into a compact JSON string holding its app ID and success flag.
 */
package com.moengage.unity.wrapper.internal

import com.moengage.core.model.user.deletion.UserDeletionData
import org.json.JSONObject

internal class PayloadTransformer {

    internal fun userDeletionDataToJsonString(userDeletionData: UserDeletionData): String {
        val userDeletionDataJs = JSONObject()
        // Only appId is copied from the account metadata, nested as an object under accountMeta.
        userDeletionDataJs.put("accountMeta", JSONObject().put("appId", userDeletionData.accountMeta.appId))
        userDeletionDataJs.put("isSuccess", userDeletionData.isSuccess)
        return userDeletionDataJs.toString()
    }
}
