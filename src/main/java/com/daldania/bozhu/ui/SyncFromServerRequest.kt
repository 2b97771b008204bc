/*
 * Fetches the server's current scene JSON using the base URL and token from prefs.
 */
package com.daldania.bozhu.ui

import com.daldania.bozhu.net.Api

import org.json.JSONObject

internal fun SceneActivity.syncFromServerRequest(): JSONObject =
    Api.sceneCurrent(prefs.baseUrl, prefs.token)
