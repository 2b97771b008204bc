/*
 * Deletes a clone voice on the server, then updates local state and the UI. On failure it only
 * shows a toast and returns, leaving the dialog open. On success it drops the local copy and, if
 * that voice was the current pick, moves the pick, the open room and the floating window back to
 * auto before rebuilding the voice dialog.
 */
package com.daldania.bozhu

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.daldania.bozhu.core.VoicePref
import com.daldania.bozhu.ui.FloatService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 「删除」调后端删除克隆声音；被删的是「当前使用」则它和打开着的直播间都回退 auto，并重载悬浮窗声音。 */
internal class VoiceCloneDelete(
    private val activity: MainActivity,
    private val voice: MainActivity.CloneVoice,
    private val dlg: AlertDialog?) {
    suspend fun run() {
            // 成功时为空串，失败时为错误信息
            val err = try {
                withContext(Dispatchers.IO) { VoiceCloneDeleteRequest(activity, voice).run() }
                ""
            } catch (e: Exception) { e.message ?: "删除失败" }
            if (err.isNotEmpty()) {
                Toast.makeText(activity, "删除失败：$err", Toast.LENGTH_LONG).show(); return
            }
            // Checked before dropLocalClone runs, so the pick is compared with the voice being
            // removed; id 7 matches "clone:7".
            val wasPicked = activity.prefs.voicePick == "clone:${voice.id}"
            activity.dropLocalClone(voice.id)
            if (wasPicked) {
                activity.prefs.voicePick = "auto"
                // 打开着的直播间也回退 auto，重开时不再带回被删的声音
                activity.setRoomVoice("auto")
                // Reloads VoicePref from prefs so it picks up the new auto choice.
                VoicePref.load(activity.prefs)
                activity.bindCloneLabel(); activity.refreshSteps()
                // A missing or failing floating service does not stop the toast or the dialog
                // rebuild.
                try { FloatService.instance()?.reloadVoice() } catch (e: Exception) {}
                Toast.makeText(activity, "已删除，声音已切回默认", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(activity, "已删除", Toast.LENGTH_SHORT).show()
            }
            dlg?.dismiss()
            activity.buildVoiceDialog()
    }
}
