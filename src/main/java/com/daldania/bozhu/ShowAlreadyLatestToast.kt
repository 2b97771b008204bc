/*
 * Callable that shows a short toast saying the app is already the latest version.
 */
package com.daldania.bozhu

import android.widget.Toast

/** 已是最新：给个 Toast。 */
internal class ShowAlreadyLatestToast(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        Toast.makeText(activity, "已是最新版本 v0.2.82", Toast.LENGTH_SHORT).show()
    }
}
