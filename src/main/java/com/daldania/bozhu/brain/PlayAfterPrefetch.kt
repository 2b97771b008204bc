/*
 * Picks the audio for one spoken line in the brain's coroutine scope: a finished prefetch, then
 * one still in flight, then a fresh fetch. It then posts playback to the main handler, where stale
 * audio is dropped.
 */
package com.daldania.bozhu.brain

import com.daldania.bozhu.audio.TtsPlayer
import com.daldania.bozhu.core.Logs
import kotlinx.coroutines.launch

internal fun Brain.playAfterPrefetch(
    text: String, guardAt: Long, scriptId: Int,
    trigger: String, startedAt: Long,
) {
    scope.launch {
        // 优先用预取缓存，其次等在途预取，最后现拉
        val cached = synchronized(prefetched) { prefetched.remove(text) }
        // Each source may yield null, and a null file falls back to system speech below.
        val f = cached ?: awaitPrefetch(text, 9000L) ?: fetchTts(text)
        main.post {
            // 期间已换下一句：这段音频作废
            if (speakStartAt != guardAt) {
                Logs.err("这句话的音频来晚了（已换下一句），丢弃不再播")
                return@post
            }
            if (f == null) Logs.sys("云端语音不可用，回落系统语音")
            val listener: TtsPlayer.Listener =
                listenerOf(text, scriptId, trigger, startedAt)
            if (f == null) tts.speak(text, cfg.maxSpeakMs, listener)
            else tts.speakAudio(f, cfg.maxSpeakMs, listener)
        }
    }
}
