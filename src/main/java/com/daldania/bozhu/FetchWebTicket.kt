package com.daldania.bozhu

import com.daldania.bozhu.net.Api

import org.json.JSONObject

/** 换网页 ticket。
 *  返回 Triple(ok, res, err)：失败时 res 为空对象，err 为错误信息。 */
internal suspend fun fetchWebTicket(a: MainActivity, to: String): Triple<Boolean, JSONObject, String> =
    try {
        Triple(true, Api.webTicket(a.prefs.baseUrl, a.prefs.token, to), "")
    } catch (e: Throwable) {
        // Catching Throwable means any failure gives false. A null message falls back to 打不开.
        Triple(false, JSONObject(), e.message ?: "打不开")
    }
