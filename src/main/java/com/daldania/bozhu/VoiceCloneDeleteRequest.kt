/*
 * Makes the server call that deletes one clone voice by its id, using the stored base URL and
 * token.
 */
package com.daldania.bozhu

import com.daldania.bozhu.net.Api
import org.json.JSONObject

/** 后台请求：删除克隆声音。 */
internal class VoiceCloneDeleteRequest(private val activity: MainActivity, private val voice: MainActivity.CloneVoice) {
    suspend fun run(): JSONObject {
            return Api.voiceDelete(activity.prefs.baseUrl, activity.prefs.token, voice.id)
    }
}
