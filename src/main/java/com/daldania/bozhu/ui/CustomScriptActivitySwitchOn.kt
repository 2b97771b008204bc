package com.daldania.bozhu.ui

import com.daldania.bozhu.net.Api
import org.json.JSONObject

/** 开启或关闭自定义话术。 */
internal suspend fun CustomScriptActivity.sceneSwitch(on: Boolean): JSONObject = Api.sceneCustom(prefs.baseUrl, prefs.token, if (on) "on" else "off")
