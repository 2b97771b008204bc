/*
 * Fetches the account profile with the stored base URL and token; any Throwable from the call
 * becomes null.
 */
package com.daldania.bozhu

import com.daldania.bozhu.net.Api

import org.json.JSONObject

/** 拉账户信息，失败时返回 null */
internal class ProfileFetchTask(private val activity: MainActivity) {
    suspend fun run(): JSONObject? = try {
        Api.profileGet(activity.prefs.baseUrl, activity.prefs.token)
    } catch (e: Throwable) { null }
}
