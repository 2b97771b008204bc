/*
 * Calls the password-change API with the stored URL, token and login name. It folds the outcome
 * into a Triple of a success flag, the server JSON and the error text; on success the text is
 * empty.
 */
package com.daldania.bozhu

import com.daldania.bozhu.net.Api

import org.json.JSONObject

/** 修改密码：成功返回服务端 JSON；异常时返回错误信息 */
internal class PwdChangeTask(
    private val activity: MainActivity,
    private val oldPassword: String,
    private val newPassword: String,
) {
    suspend fun run(): Triple<Boolean, JSONObject, String> = try {
        val json = Api.profilePwd(
            activity.prefs.baseUrl,
            activity.prefs.token,
            activity.prefs.loginName,
            oldPassword,
            newPassword,
        )
        Triple(true, json, "")
    } catch (e: Throwable) {
        // On failure, the JSON is empty and a fixed message is used when the exception has none.
        Triple(false, JSONObject(), e.message ?: "修改失败")
    }
}
