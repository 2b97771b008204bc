/*
 * Uploads the recorded audio bytes and their duration in seconds to create a voice, using the
 * stored base URL and token.
 */
package com.daldania.bozhu

import com.daldania.bozhu.net.Api

import org.json.JSONObject

/** 上传 m4a 录音创建音色 */
internal class CreateVoiceTask(
    private val activity: MainActivity,
    private val bytes: ByteArray,
    private val sec: Int,
) {
    suspend fun run(): JSONObject = Api.createVoice(
        activity.prefs.baseUrl, activity.prefs.token, "我的声音", bytes,
        "m4a", sec,
    )
}
