/*
 * Loads the profile and invite data for the Mine page together, using the stored base URL and
 * token.
 */
package com.daldania.bozhu

import com.daldania.bozhu.net.Api
import org.json.JSONObject

/** 「我的」页数据：profile + 邀请（邀请失败时为空对象，整体失败返回 null）。 */
internal class MineFetch(private val activity: MainActivity) {
    suspend fun run(): Pair<JSONObject, JSONObject>? {
            // A profile failure yields null for the whole pair, while an invite failure only turns
            // the second value into an empty JSONObject.
            return runCatching {
                Api.profileGet(activity.prefs.baseUrl, activity.prefs.token) to
                        runCatching { Api.inviteMine(activity.prefs.baseUrl, activity.prefs.token) }.getOrDefault(JSONObject())
            }.getOrNull()
    }
}
