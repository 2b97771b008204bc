package com.daldania.bozhu.brain

import android.os.Handler
import com.daldania.bozhu.audio.TtsPlayer
import com.daldania.bozhu.core.LiveConfig
import com.daldania.bozhu.core.Logs
import com.daldania.bozhu.core.Prefs
import com.daldania.bozhu.net.Api
import java.util.ArrayList
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class Brain(
    private val prefs: Prefs,
    private var cfg: LiveConfig,
    private val tts: TtsPlayer,
    private val scope: CoroutineScope,
    private val main: Handler,
    private var onState: ((State, String) -> Unit)?
) {
    enum class State { IDLE, LISTEN, SPEAK, CHECKING }

    fun creditSeconds(): Int = cfg.creditSeconds


    var sessionId = 0
        private set
    @Volatile private var state: State = State.IDLE

    // 安卓 VAD 短语音切段状态
    @Volatile private var segActive = false          // 是否在说话中
    private var segMs = 0                  // 当前段累计时长
    private var segSent = 0                // 本会话已送识别的段数
    private var segBuf = ArrayList<ShortArray>()
    private val segLock = Any()
    private var segVoiceFrames = 0         // 语音段内的人声帧计数
    private var segPeakDb = 0f             // 语音段峰值响度（dB）。峰值低于 vadTh+8dB 判定为稳态噪声 → 不送识别
    @Volatile private var hostTalking = false
    @Volatile private var asrInflightUntil = 0L   // 在途识别请求的最晚结束时刻
    @Volatile private var segUploading = 0           // 在途上传数
    var onHostSpeech: ((String) -> Unit)? = null
    var onHostTalking: ((Boolean) -> Unit)? = null
    private val recBuf = ArrayDeque<ShortArray>()          // 麦克风录音缓冲
    private val recLock = Any()
    companion object {
        /** 当前活动的 Brain。 */
        @Volatile var active: Brain? = null
    }

    private fun endSegment() {
        if (!segActive) return
        segActive = false
        val ms = segMs
        // Copies and clears segBuf under segLock in one step, so no frame is copied twice or lost
        // between copy and clear.
        val pcm = synchronized(segLock) {
            val total = segBuf.sumOf { it.size }
            val out = ShortArray(total); var p = 0
            for (b in segBuf) { System.arraycopy(b, 0, out, p, b.size); p += b.size }
            segBuf.clear(); out
        }
        // Both limits must pass: 3000 samples is about 187ms at 16kHz.
        if (ms < 400 || pcm.size < 3000) {
            Logs.host("语音段 ${ms}ms 太短（<400ms），按噪声丢弃")
            return
        }
        // 稳态噪声拦截：段峰值须超过当前 VAD 阈值 + 8dB 才送识别。
        val th = vadTh()
        val voicedTh = th + 8f
        if (segPeakDb < voicedTh) {
            Logs.host("语音段 ${ms}ms 峰值 ${segPeakDb.toInt()}dB（阈值 ${th.toInt()}dB + 8），稳态噪声，不送识别")
            return
        }
        // 帧级人声占比（每帧 20ms），低于 25% 视为断续杂音。
        val frames = (ms / 20).coerceAtLeast(1)
        // For example, a 1000ms segment is 50 frames, and 10 voiced frames give 20%, which is
        // dropped.
        val voicedRatio = segVoiceFrames * 100 / frames
        if (voicedRatio < 25) {
            Logs.host("语音段 ${ms}ms 人声帧占比仅 $voicedRatio%，疑似断续杂音，丢弃")
            return
        }
        Logs.host("语音段 ${ms}ms → 送识别（VAD 阈值 ${vadTh().toInt()}dB${if (tts.isSpeaking()) "，助播仍在说：可能是混音" else ""}）")
        segSent++; segUploading++
        asrInflightUntil = System.currentTimeMillis() + ASR_MAX_WAIT_MS
        scope.launch {
            val t0 = System.currentTimeMillis()
            try {
                val res = Api.asr(prefs.baseUrl, prefs.token, pcm, sessionId)
                val elapsed = System.currentTimeMillis() - t0
                val text = res.optString("text", "")
                if (text.isNotBlank()) {
                    // 丢弃助播自己的回声
                    if (looksLikeSelfEcho(text)) {
                        Logs.host("识别 ${elapsed}ms → 丢弃（这是助播自己的回声）：" + text.take(30))
                        return@launch
                    }
                    Logs.host("识别 ${elapsed}ms → " + text.take(40))
                    onHostText(text)
                    onHostSpeech?.invoke(text)
                } else {
                    // 识别结果为空：按服务端返回的 reason 记日志
                    val skipped = res.optInt("skipped", 0) == 1
                    val reason = res.optString("reason", "")
                    val serverMs = res.optInt("ms", 0)
                    // A blank reason, or one mentioning silence, is logged as silence rather than
                    // as an error.
                    if (!reason.isBlank() && !reason.contains("静音")) {
                        if (reason.contains("未启用")) {
                            Logs.host("识别 ${elapsed}ms → 空（后台没启用语音识别）")
                        } else {
                            Logs.err("语音识别失败（上传往返 ${elapsed}ms，服务端 ${serverMs}ms${if (skipped) "，后台已跳过" else ""}）：$reason")
                        }
                    } else {
                        // 静音只记日志
                        Logs.host("识别 ${elapsed}ms → 空（静音）")
                    }
                }
            } catch (e: Exception) {
                Logs.err("语音识别请求异常（${System.currentTimeMillis() - t0}ms）：${e.message}")
            } finally {
                // 本段识别结束，在途数减一，并在主线程通知主持人说话状态。
                segUploading--
                main.post { onHostTalking?.invoke(hostTalking) }
            }
        }
    }

    /** 从录音缓冲取出约 [ms] 毫秒的音频（16kHz），最多多等 300ms。 */
    private fun collect(ms: Int): ShortArray {
        val list = ArrayList<ShortArray>()
        val deadline = System.currentTimeMillis() + ms + 300
        var got = 0
        // Stops once enough audio is taken or the deadline passes, so the result can be shorter
        // than ms, or empty if no audio arrived.
        while (got < ms && System.currentTimeMillis() < deadline) {
            synchronized(recLock) {
                while (recBuf.isNotEmpty() && got < ms) {
                    val chunk = recBuf.removeFirst()
                    list.add(chunk)
                    // Samples to ms at 16kHz, so 320 samples count as 20ms; integer division makes
                    // chunks under 16 samples add nothing.
                    got += chunk.size * 1000 / 16000
                }
            }
            if (got < ms) Thread.sleep(15L)
        }
        val out = ShortArray(list.sumOf { it.size })
        var p = 0
        for (b in list) { System.arraycopy(b, 0, out, p, b.size); p += b.size }
        return out
    }

    /** 更新状态，并在主线程回调 [onState]。 */
    private fun setState(s: State, hint: String) {
        // The field is updated before the post, so readers see the new state at once; the callback
        // gets s even if the state has changed again by then.
        state = s
        main.post { onState?.invoke(s, hint) }
    }

    class RecentAsk(val who: String, val what: String, val at: Long) {
        var qaUsed: Boolean = false
    }

    private class Step(val kind: String, val raw: String, val slot: Int = -1) {
        var `final`: String = ""
        var rewriting: Boolean = false
        var counted: Boolean = false
        var roundNo: Int = 0
        var bornAt: Long = 0L
    }

    private val ASR_MAX_WAIT_MS = 60_000L
}
