/*
 * Sends the given text and mode to the custom scene endpoint with the save action, using the
 * stored base URL and token.
 */
package com.daldania.bozhu

import com.daldania.bozhu.net.Api
import org.json.JSONObject

/** 保存自定义场景话术 / 自定义模式说明。 */
internal class SceneCustomSave(
    private val activity: MainActivity,
    private val text: String,
    private val mode: String) {
    suspend fun run(): JSONObject {
            return Api.sceneCustom(activity.prefs.baseUrl, activity.prefs.token, "save", text, mode)
    }
}
