/*
 * Saves fields f and questions qs for t and s through Api.sceneSave, using the base URL and token
 * from prefs.
 */
package com.daldania.bozhu.ui

import com.daldania.bozhu.net.Api

import org.json.JSONArray
import org.json.JSONObject

internal fun SceneActivity.pushConfigRequest(
    t: String,
    s: String,
    f: org.json.JSONObject,
    qs: JSONArray,
): JSONObject = Api.sceneSave(prefs.baseUrl, prefs.token, t, s, f, qs)
