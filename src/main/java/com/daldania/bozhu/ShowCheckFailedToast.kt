/*
 * Callable that shows a long toast saying the update check failed.
 */
package com.daldania.bozhu

import android.widget.Toast

/** 检查失败：连不上服务器或没有版本文件。 */
internal class ShowCheckFailedToast(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        Toast.makeText(activity, "检查失败：连不上服务器，或服务器上没有版本文件", Toast.LENGTH_LONG).show()
    }
}
