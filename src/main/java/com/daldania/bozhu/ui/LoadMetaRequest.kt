/*
 * Fetches scene metadata JSON using the base URL and token from prefs.
 */
package com.daldania.bozhu.ui

import com.daldania.bozhu.net.Api

import org.json.JSONObject

internal fun SceneActivity.loadMetaRequest(): JSONObject = Api.sceneMeta(prefs.baseUrl, prefs.token)
