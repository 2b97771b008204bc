/*
 * Forwards TextToSpeech progress callbacks to TtsPlayer, routing synthesis-prefixed ids to its
 * synthesis handlers and all other ids to its start and finish logic.
 */
package com.daldania.bozhu.audio

import android.speech.tts.UtteranceProgressListener

/** 把 TTS 引擎回调转给 TtsPlayer。
 *  以 'syn:' 前缀的 utteranceId 一律视为预生成合成回调（写 wav / 合成失败→直说退路）。 */
internal class TtsUtteranceListener(private val p: TtsPlayer) : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) {
        // Synthesis produces no sound, so its start is ignored; spoken utterances set isSpeaking
        // and startedAt, then post onStart.
        if (p.isSyn(utteranceId)) return
        p.isSpeaking = true
        p.startedAt = System.currentTimeMillis()
        p.main.post { p.current?.onStart() }
    }
    override fun onDone(utteranceId: String?) {
        // isSyn() is true only for non-null ids, so the !! holds here.
        if (p.isSyn(utteranceId)) { p.onSynthDone(utteranceId!!); return }
        p.finish(interrupted = false)
    }
    @Deprecated("兼容旧 API")
    override fun onError(utteranceId: String?) {
        if (p.isSyn(utteranceId)) { p.onSynthFailed(utteranceId!!); return }
        p.finish(interrupted = true, err = "合成失败")
    }
    /**
     * Same routing as the deprecated overload, with the engine error code added to the message.
     */
    override fun onError(utteranceId: String?, errorCode: Int) {
        if (p.isSyn(utteranceId)) { p.onSynthFailed(utteranceId!!); return }
        p.finish(interrupted = true, err = "合成失败($errorCode)")
    }
    override fun onStop(utteranceId: String?, interrupted: Boolean) {
        if (p.isSyn(utteranceId)) return
        // A stop that stopSpeaking() already finished hits finish()'s guard and posts nothing
        // more.
        p.finish(interrupted = true)
    }
}
