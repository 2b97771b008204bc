/*
 * Asks the server through the custom-scene call with action "save" to store the room's raw script
 * and mode, returning the JSON reply.
 */
package com.daldania.bozhu

import com.daldania.bozhu.core.Room
import com.daldania.bozhu.net.Api

import org.json.JSONObject

internal suspend fun sceneSaveRequest(activity: MainActivity, room: Room): JSONObject {
    return Api.sceneCustom(
        activity.prefs.baseUrl,
        activity.prefs.token,
        "save",
        room.scriptRaw,
        room.scriptMode
    )
}
