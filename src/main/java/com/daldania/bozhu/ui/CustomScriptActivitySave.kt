package com.daldania.bozhu.ui

import com.daldania.bozhu.net.Api
import org.json.JSONObject

/** 保存话术文本(附当前模式)。 */
internal suspend fun CustomScriptActivity.sceneSave(text: String): JSONObject = Api.sceneCustom(prefs.baseUrl, prefs.token, "save", text, mode)
