package com.daldania.bozhu.ui

import com.daldania.bozhu.net.Api
import org.json.JSONObject

/** 清除云端自定义话术。 */
internal suspend fun CustomScriptActivity.sceneClear(): JSONObject = Api.sceneCustom(prefs.baseUrl, prefs.token, "clear")
