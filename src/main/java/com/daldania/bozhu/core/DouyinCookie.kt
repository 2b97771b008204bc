package com.daldania.bozhu.core

import android.webkit.CookieManager

/** 抖音直播登录态：live.douyin.com 的 Cookie 中含 sessionid / sid_tt / sid_guard 任一即视为已登录 */
object DouyinCookie {

    fun loggedIn(): Boolean = try {
        // No cookie gives null, which is read as empty. The check is a plain substring match on
        // the cookie text.
        val c = CookieManager.getInstance().getCookie("https://live.douyin.com").orEmpty()
        listOf("sessionid", "sid_tt", "sid_guard").any { c.contains(it) }
    } catch (e: Exception) {
        false
    }
}
