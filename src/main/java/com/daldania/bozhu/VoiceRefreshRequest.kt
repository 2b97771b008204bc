/*
 * Asks the server to refresh one clone voice by its id, using the stored URL and token.
 */
package com.daldania.bozhu

import com.daldania.bozhu.net.Api

import org.json.JSONObject

internal suspend fun voiceRefreshRequest(
    activity: MainActivity,
    voice: MainActivity.CloneVoice,
): JSONObject {
    return Api.refreshVoice(activity.prefs.baseUrl, activity.prefs.token, voice.id)
}
