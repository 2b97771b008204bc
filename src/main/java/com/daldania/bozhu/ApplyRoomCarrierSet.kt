/*
 * Sends the room's carrier to the server with the stored base URL and token and returns the JSON
 * reply.
 */
package com.daldania.bozhu

import com.daldania.bozhu.core.Room
import com.daldania.bozhu.net.Api

import org.json.JSONObject

internal suspend fun carrierSetRequest(activity: MainActivity, room: Room): JSONObject {
    return Api.carrierSet(activity.prefs.baseUrl, activity.prefs.token, room.carrier)
}
