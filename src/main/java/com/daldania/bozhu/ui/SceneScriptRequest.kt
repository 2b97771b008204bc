/*
 * Asks Api.sceneScript for a script using curType, curSub, the given fields, the questions wrapped
 * in a JSONArray, and notesJson().
 */
package com.daldania.bozhu.ui

import com.daldania.bozhu.net.Api

import org.json.JSONArray
import org.json.JSONObject

internal fun SceneActivity.sceneScriptRequest(
    fields: org.json.JSONObject,
    questions: ArrayList<String>,
): JSONObject =
    Api.sceneScript(prefs.baseUrl, prefs.token, curType, curSub, fields, JSONArray(questions), notesJson())
