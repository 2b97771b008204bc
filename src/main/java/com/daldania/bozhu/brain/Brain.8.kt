package com.daldania.bozhu.brain

import android.content.Context
import android.os.Handler
import com.daldania.bozhu.audio.AudioCapture
import com.daldania.bozhu.audio.AudioRoute
import com.daldania.bozhu.audio.LoopbackCheck
import com.daldania.bozhu.audio.TtsPlayer
import com.daldania.bozhu.core.LiveConfig
import com.daldania.bozhu.core.Logs
import com.daldania.bozhu.core.Prefs
import com.daldania.bozhu.net.Api
import com.daldania.bozhu.net.CheckResult
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class Brain(ctx: Context, val scope: CoroutineScope, private val main: Handler) {

    companion object {
        // 当前活跃实例
        @Volatile var active: Brain? = null
    }

    private val ctx = ctx.applicationContext
    val prefs = Prefs(ctx)
    private var cfg = LiveConfig(prefs)
    val capture = AudioCapture(this.ctx, cfg)
    val tts = TtsPlayer(this.ctx)
    private var sessionId = 0 // 会话号
    /** 是否外放；外放或开了回声消除时，抢话才补开口前的音。 */
    @Volatile private var lineOut = false
    /** 续聊进行中标志；打断时清掉。 */
    private val composing = AtomicBoolean()

    // 是否在运行
    @Volatile private var running = false
    /** 连续播报链是否进行中。 */
    @Volatile private var chainActive = false
    /** 当前 TTS 语音代；停播时递增，让旧的播报作废。 */
    @Volatile private var speakEpoch = 0
    private var lastSpeakAt = 0L
    /** 是否挂起了一次接话。 */
    @Volatile private var pendingTurnTake = false
    @Volatile private var state: State = State.IDLE

    enum class State { IDLE, LISTEN, SPEAK, CHECKING }

    // 最近的录音帧
    private val recBuf = ArrayDeque<ShortArray>()
    private val recLock = Any()

    // 当前识别段
    @Volatile private var segActive = false
    private var segMs = 0
    private var segStartAt = 0L
    private var segVoiceFrames = 0
    private var segBuf = ArrayList<ShortArray>()
    private val segLock = Any()
    private var segPeakDb = -100f

    // 主播开口时打断 AI：作废当前播报链，正在播则立即停播并回到聆听。
    fun bargeIn() {
        // Read before stopping, because stopSpeaking changes isSpeaking. Epoch and chain flags are
        // cleared even when nothing is playing.
        val wasSpeaking = tts.isSpeaking
        chainActive = false; speakEpoch++; pendingTurnTake = false
        composing.set(false)
        if (!wasSpeaking) return
        tts.stopSpeaking(fade = false)
        lastSpeakAt = System.currentTimeMillis()   // 记下停播时刻
        Logs.host("（主播开口，AI 停止）")
        if (running) setState(State.LISTEN, if (prefs.micYield) "已让路，继续纯播" else "被打断，正在听主播")
    }

    /** 自检：放一段测试音再录回来，算出回采质量分。先测底噪，再放音+录音+分析 */
    fun selfCheck(onResult: (CheckResult) -> Unit) {
        // True only when this check started the mic, so only then does the finally block stop it.
        val needStop = !capture.isRunning
        if (needStop) {
            // 麦克风没在跑：临时起采集供本次测量
            val started = try {
                capture.start({ pcm, rms -> onFrame(pcm, rms) }, preferEcho = true)
            } catch (e: Exception) {
                false
            }
            if (!started) {
                main.post { onResult(CheckResult(0, 0, 0, 0, 0, "麦克风打不开：检查「录音」权限是否允许，或是否被其他 App 占用", "{}")) }
                return
            }
        }
        setState(State.CHECKING, "正在自检…（放音 + 录音，约 1 秒）")
        // 先停掉正在播的这句，免得和测试音混在一起
        if (tts.isSpeaking) {
            chainActive = false; pendingTurnTake = false
            tts.stopSpeaking(fade = false)
            Logs.sys("自检：先停掉正在播的这句，避免和测试音混在一起")
        }
        scope.launch {
            var progress = "自检未通过"
            // 无论从哪条出口结束，都先更新面板状态，再把结果交回主线程
            var res = CheckResult(0, 0, 0, 0, 0, "自检没有跑起来，请再点一次", "{}")
            fun deliver() {
                runCatching {
                    val back = if (running) State.LISTEN else State.IDLE
                    // Below 60 with debug mode off, progress keeps its failing text.
                    if (res.score >= 60) progress = "自检通过 ${res.score} 分"
                    else if (prefs.debugMode) progress = "自检 ${res.score} 分（调试模式：不拦截开播）"
                    setState(back, progress)
                }
                // Takes a snapshot so the posted callback gets res as it is now.
                val result = res
                main.post { onResult(result) }
            }
            try {
                try {
                    // Clears the buffer, waits 220 ms and clears it again. The noise floor then
                    // uses only frames that arrive after the wait.
                    clearBuf()
                    Thread.sleep(220)
                    clearBuf()
                    val quietDb = LoopbackCheck.quietDb(collect(250))      // ① 环境底噪
                    // Cleared again so the 400 ms recording holds no frames left over from the
                    // noise window.
                    clearBuf()
                    val chirp = LoopbackCheck.makeChirp(16000, 25)
                    val played = LoopbackCheck.play(chirp, 16000)          // ② 喇叭放扫频
                    if (!played) Logs.err("自检：放音失败（音频输出被占用），本次结果可能不准")
                    val rec = collect(400)                                 // ③ 录音
                    // Prepends 320 zero samples, which is 20 ms at 16000 Hz, before the recording
                    // passed to analyze.
                    val recWith = ShortArray(320) + rec
                    res = LoopbackCheck.analyze(chirp, recWith, 16000, quietDb, 20)   // ④ 算法出分
                    // 分数不够且有蓝牙风险时，把告警加在结论前面
                    val btRisk = AudioRoute.btRisk(ctx)
                    if (btRisk.isNotEmpty() && res.score < 60) {
                        res = res.copy(verdict = "⚠ $btRisk｜${res.verdict}"); Logs.err("自检：$btRisk")
                    }
                    prefs.lastLoopScore = res.score
                    Logs.add(if (res.score >= 60) Logs.Kind.SYS else Logs.Kind.ERR,
                        "自检 ${res.score} 分：${res.verdict}")
                    Logs.sys("自检原始指标 ${res.detail}")
                    if (res.score < 60 && prefs.debugMode) Logs.sys("调试模式：自检未过不拦截开播；真实直播前建议插内录头重测")
                } catch (e: Exception) {
                    res = CheckResult(0, 0, 0, 0, 0, "自检异常：${e.message}", "{}")
                    // Leaves without reporting. The finally block still delivers this error
                    // result.
                    return@launch
                }

                // 上报自检结果；失败不影响自检
                try {
                    Api.reportCheck(prefs.baseUrl, prefs.token, res, sessionId)
                } catch (e: Exception) {
                }
            } finally {
                // 自检前没在采集 → 用完收掉麦克风，再清缓冲
                deliver()
                if (needStop) {
                    try {
                        capture.stop()
                    } catch (e: Exception) {
                    }
                    clearBuf()
                }
            }
        }
    }

    private fun clearBuf() { synchronized(recLock) { recBuf.clear() } }

    private fun seedSegHead(frames: Int = 10, force: Boolean = false) {
        // Never overwrites a segment already being filled.
        if (segActive) return
        if (!force && !lineOut && !capture.echoCancelOn) return  // 听筒且没开回声消除则跳过
        val recent = synchronized(recLock) {
            // This return leaves seedSegHead itself, because synchronized is inline.
            if (recBuf.isEmpty()) return
            // 只补最后 N 帧
            recBuf.toList().let { it.subList(maxOf(0, it.size - frames), it.size) }
        }
        if (recent.isEmpty()) return
        synchronized(segLock) { segBuf.clear(); segBuf.addAll(recent) }
        segActive = true
        segMs = recent.size * 20
        segStartAt = System.currentTimeMillis() - segMs   // 开口时刻 = 补进的最旧一帧
        // The peak is not reset here. It keeps the higher of the earlier value and the latest
        // level.
        segPeakDb = maxOf(segPeakDb, capture.lastDb)
        Logs.host("抢话成立：把开口前 ${segMs}ms 补进识别段")
    }

    private fun feedSeg(pcm: ShortArray, db: Float) {
        // The first frame of a new segment resets its length, peak and frame count.
        if (!segActive) { segActive = true; segMs = 0; segPeakDb = -100f; segVoiceFrames = 0
            segStartAt = System.currentTimeMillis()   // 起帧算句首
            synchronized(segLock) { segBuf.clear() } }
        synchronized(segLock) { segBuf.add(pcm) }
        // Each frame adds 20 ms. Reaching cfg.segMaxMs ends the segment.
        segMs += 20
        if (db > segPeakDb) segPeakDb = db
        segVoiceFrames++
        if (segMs >= cfg.segMaxMs) endSegment()
    }
}
