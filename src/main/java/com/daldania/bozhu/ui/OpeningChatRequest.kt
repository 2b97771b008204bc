/*
 * Sends the opening chat turn for a scene by passing empty text, an empty history and an empty tp
 * string to Api.sceneChat.
 */
package com.daldania.bozhu.ui

import com.daldania.bozhu.net.Api

import org.json.JSONArray
import org.json.JSONObject

/**
 * Phase and round are looked up by k, falling back to "collect" and 1.
 */
internal fun openingChatRequest(
    base: String,
    token: String,
    t: String,
    s: String,
    qs: JSONArray,
    f: JSONObject,
    ns: JSONArray,
    activity: SceneActivity,
    k: String,
): JSONObject =
    Api.sceneChat(base, token, t, s, "", JSONArray(), qs, f, ns, "",
        activity.phaseOf[k] ?: "collect", activity.roundOf[k] ?: 1)
