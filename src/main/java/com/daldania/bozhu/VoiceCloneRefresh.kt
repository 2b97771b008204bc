/*
 * Queries one clone voice's status on the IO dispatcher, shows the result in a toast, then resyncs
 * the clone list and rebuilds the voice dialog.
 */
package com.daldania.bozhu

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 「刷新」查询某个克隆声音状态，然后同步克隆列表并重建弹窗。 */
internal class VoiceCloneRefresh(
    private val activity: MainActivity,
    private val voice: MainActivity.CloneVoice,
    private val dlg: AlertDialog?) {
    suspend fun run() {
            val msg = try {
                val r = withContext(Dispatchers.IO) { voiceRefreshRequest(activity, voice) }
                r.optString("text", "")
            } catch (e: Exception) { e.message ?: "查询失败" }
            // A failure shows its message, and an empty server text shows 已刷新. The list sync and
            // dialog rebuild run in both cases.
            Toast.makeText(activity, msg.ifEmpty { "已刷新" }, Toast.LENGTH_SHORT).show()
            activity.syncCloneList()
            dlg?.dismiss()
            activity.buildVoiceDialog()
    }
}
