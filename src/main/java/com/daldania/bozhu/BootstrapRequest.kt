/*
 * Fetches bootstrap data from the server at base with the activity's stored token, always passing
 * version 0.
 */
package com.daldania.bozhu

import com.daldania.bozhu.net.Api
import org.json.JSONObject

/** 拉取引导数据（version 传 0）。 */
internal class BootstrapRequest(private val base: String, private val activity: MainActivity) {
    suspend fun run(): JSONObject {
            return Api.bootstrap(base, activity.prefs.token, 0)
    }
}
