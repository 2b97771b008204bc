/*
 * Fetches the current scene with the stored URL and token; errors propagate to the caller.
 */
package com.daldania.bozhu

import com.daldania.bozhu.net.Api

import org.json.JSONObject

/** 拉取当前场景 */
internal class SceneFetchTask(private val activity: MainActivity) {
    suspend fun run(): JSONObject = Api.sceneCurrent(activity.prefs.baseUrl, activity.prefs.token)
}
