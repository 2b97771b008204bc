/*
 * Turns the profile-save call into a value instead of an exception. On failure the reply is an
 * empty JSONObject, and the message comes from the exception or a default text.
 */
package com.daldania.bozhu

import com.daldania.bozhu.net.Api

import org.json.JSONObject

// Result is (success, server response, error message).
internal suspend fun profileSaveRequest(
    activity: MainActivity,
    nm: String,
    ph: String,
    cc: String,
): Triple<Boolean, JSONObject, String> {
    return runCatching {
        Api.profileSave(activity.prefs.baseUrl, activity.prefs.token, nm, ph, cc)
    }.fold(
        onSuccess = { Triple(true, it, "") },
        onFailure = { Triple(false, JSONObject(), it.message ?: "保存失败") },
    )
}
