package com.daldania.bozhu

import com.daldania.bozhu.net.Api

import org.json.JSONObject

/** 把载体切换提交到服务器。协程调用。 */
internal suspend fun setCarrierRequest(a: MainActivity, code: String): JSONObject =
    Api.carrierSet(a.prefs.baseUrl, a.prefs.token, code)
