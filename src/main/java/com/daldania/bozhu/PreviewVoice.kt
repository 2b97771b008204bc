/*
 * Synthesizes a voice sample off the main thread, then either plays it or stops the preview and
 * shows an error, updating preset voices' bad marks along the way.
 */
package com.daldania.bozhu

import android.widget.TextView

import com.daldania.bozhu.net.Api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 试听一条音色（服务端合成后本地播；失败给提示）。协程调用。 */
internal suspend fun previewVoice(a: MainActivity, seq: Int, isClone: Boolean, code: String, btn: TextView, cloneId: Int) {
    var audio: ByteArray? = null
    var err = ""
    withContext(Dispatchers.IO) {
        try {
            // Clone samples go by clone id with an empty code; preset samples pass the code and a
            // zero id.
            audio = if (isClone) Api.tts(a.prefs.baseUrl, a.prefs.token, "", "", 0, cloneId, false, true)
            else Api.tts(a.prefs.baseUrl, a.prefs.token, "", code, 0, 0, true, true)
        } catch (e: Exception) { err = e.message ?: "合成失败" }
    }
    if (seq != a.previewSeq) return  // 试听已切换/取消，丢弃
    val audioBytes = audio
    if (audioBytes != null && err.isEmpty()) {
        if (!isClone) a.markVoiceBad(code, false)  // 试听成功 → 取消坏音色标记
        a.playPreview(audioBytes, btn, seq)
    } else {
        // A null result with no exception keeps the bad mark and shows the system-voice message.
        if (!isClone && err.isNotEmpty()) a.markVoiceBad(code, true)
        a.stopPreview()
        a.showVoiceErr(err.ifEmpty { "服务端当前没走云端合成（现在是系统语音模式）" })
    }
}
