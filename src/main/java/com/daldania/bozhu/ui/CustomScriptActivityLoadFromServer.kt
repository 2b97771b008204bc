package com.daldania.bozhu.ui

import com.daldania.bozhu.net.Api
import org.json.JSONObject

/** 从服务端读取当前话术。 */
internal suspend fun CustomScriptActivity.sceneLoadFromServer(): JSONObject = Api.sceneCustom(prefs.baseUrl, prefs.token, "get")
