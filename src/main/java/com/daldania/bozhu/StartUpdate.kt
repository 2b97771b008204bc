/*
 * Passes the activity, its saved base URL and update info to Updater.
 */
package com.daldania.bozhu

import com.daldania.bozhu.core.UpdateInfo
import com.daldania.bozhu.core.Updater

/** 用当前服务器地址交给 Updater 启动更新。 */
internal suspend fun startUpdate(a: MainActivity, u: UpdateInfo) {
    Updater.launchUpdate(a, a.prefs.baseUrl, u)
}
