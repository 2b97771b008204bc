/*
 * Registers an account at base with the credentials, the stored device ID, the device model and a
 * fixed version string.
 */
package com.daldania.bozhu

import android.os.Build
import com.daldania.bozhu.net.Api
import org.json.JSONObject

/** 注册请求：带设备 ID、机型与版本号。 */
internal class RegisterRequest(private val base: String, private val user: String, private val pass: String, private val activity: MainActivity) {
    suspend fun run(): JSONObject {
            // Sends "android" when Build.MODEL is null.
            return Api.register(base, user, pass, activity.prefs.deviceId, Build.MODEL ?: "android", "0.2.82")
    }
}
