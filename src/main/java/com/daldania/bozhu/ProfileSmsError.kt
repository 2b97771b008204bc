/*
 * Sends a "bind" SMS and returns an empty string on success, else the failure message.
 */
package com.daldania.bozhu

import com.daldania.bozhu.net.Api

internal suspend fun profileSmsError(activity: MainActivity, ph: String): String {
    return runCatching {
        Api.sendSms(activity.prefs.baseUrl, ph, "bind")
    }.fold(
        onSuccess = { "" },
        onFailure = { it.message ?: "发送失败" },
    )
}
