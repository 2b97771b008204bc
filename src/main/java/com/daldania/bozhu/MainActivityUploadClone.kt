/*
 * Uploads a recorded voice sample for cloning, polls the training status, and switches to the new
 * voice once training succeeds. File reads and network calls run on the IO dispatcher, while the
 * UI text updates stay on the caller's context. Every path ends by calling resetClone, including
 * the catch.
 */
package com.daldania.bozhu

import com.daldania.bozhu.core.VoicePref
import com.daldania.bozhu.net.Api
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** 本地录音文件 → 云端训练 → 进度轮询 → 切用 */
internal suspend fun MainActivity.uploadCloneBody(file: File, sec: Int) {
    try {
        val bytes = withContext(Dispatchers.IO) { ReadBytesTask(file).run() }
        val json = withContext(Dispatchers.IO) { uploadVoice(bytes, sec) }
        // If anything throws before this line, the catch deletes the file instead, so the
        // recording is removed either way.
        file.delete()     // 上传后本地副本即删
        // A missing or non-positive id means the job was not accepted, so the server's msg is
        // shown, or a default prompt if msg is empty.
        val id = json.optInt("id", 0)
        if (id <= 0) { resetClone(json.optString("msg", "").ifEmpty { "训练没提交成功，请重试一次" }); return }

        b.pageRoom.tvVoice.text = "已提交训练，正在等厂商返回结果（约 10–30 秒）…"
        var status = 0
        var done = false
        var fail = false
        // 每 4s 查一次(最多 8 次)，以 status 终态或轮询上限收口
        delay(4000)
        var j = withContext(Dispatchers.IO) { Api.refreshVoice(prefs.baseUrl, prefs.token, id) }
        // n counts non-terminal replies, so there are at most 8 refreshVoice calls, each after a 4
        // s delay, about 32 s in total.
        var n = 0
        while (true) {
            // When status is absent it reads as -1, which is neither terminal value, so polling
            // continues.
            status = j.optInt("status", -1)
            b.pageRoom.tvVoice.text = "训练状态：" + j.optString("text", "查询中…")
            if (status == 2) { done = true; break }
            if (status == 3) { fail = true; break }
            n++
            if (n >= 8) break
            delay(4000)
            j = withContext(Dispatchers.IO) { Api.refreshVoice(prefs.baseUrl, prefs.token, id) }
        }
        if (done && id > 0) { syncCloneList(); useClone(id) }   // 切用新克隆音
        // If neither flag is set, the poll cap was reached while training was still running.
        resetClone(when {
            done -> "克隆完成，已切到「" + VoicePref.label() + "」，下一句就用你的声音念"
            fail -> "训练失败：点「选择声音」→「我的声音」里删掉这条，再重录一段安静环境的"
            else -> "还在训练：点「选择声音」→「我的声音」，点「刷新」看进度"
        })
        renderMine()
    } catch (e: Exception) { file.delete(); resetClone("上传失败：" + e.message) }
}
