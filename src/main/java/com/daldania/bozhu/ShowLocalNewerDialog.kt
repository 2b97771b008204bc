/*
 * Callable that takes the server's update info and opens a dialog comparing the fixed local
 * version with the server's version and code, explaining the server is behind; the only button
 * just dismisses it.
 */
package com.daldania.bozhu

import androidx.appcompat.app.AlertDialog

import com.daldania.bozhu.core.UpdateInfo

/** 本机比服务器还新：包没传到或服务器回滚了；给明白的说明，别吓人。 */
internal class ShowLocalNewerDialog(private val activity: MainActivity) : (UpdateInfo) -> Unit {
    override fun invoke(info: UpdateInfo) {
        AlertDialog.Builder(activity)
            .setTitle("本机版本比服务器新")
            .setMessage(
                "本机：v0.2.82（183）\n" +
                    "服务器：v${info.version}（${info.versionCode}）\n\n" +
                    "这说明新包还没传到服务器，或者服务器回滚过。\n" +
                    "不是你的手机有问题，稍后再检查一次即可。",
            )
            .setPositiveButton("知道了", null)
            .show()
    }
}
