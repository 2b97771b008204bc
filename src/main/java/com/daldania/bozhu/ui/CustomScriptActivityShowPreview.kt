package com.daldania.bozhu.ui

import com.daldania.bozhu.net.Api
import org.json.JSONObject

/** 读取当前话术用于预览。 */
internal suspend fun CustomScriptActivity.scenePreview(): JSONObject = Api.sceneCustom(prefs.baseUrl, prefs.token, "get")
