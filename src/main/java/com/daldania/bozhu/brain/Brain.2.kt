package com.daldania.bozhu.brain

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.daldania.bozhu.audio.AudioCapture
import com.daldania.bozhu.audio.AudioRoute
import com.daldania.bozhu.audio.TtsPlayer
import com.daldania.bozhu.audio.VoiceGate
import com.daldania.bozhu.core.LiveConfig
import com.daldania.bozhu.core.Logs
import com.daldania.bozhu.core.Prefs
import com.daldania.bozhu.core.RoomStore
import com.daldania.bozhu.net.Api
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedList
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Coordinates one live session: mic capture, voice gate, TTS and the start and stop reports to the
 * server. Callbacks to the UI are posted to the main looper.
 */
class Brain(private val ctx: Context) {

    companion object {
        @Volatile
        private var active: Brain? = null
    }

    private var badgeBargeUntil = 0L
    private var bargeCooldownUntil = 0L
    private var bargeHintAt = 0L
    @Volatile private var chainActive = false
    @Volatile private var gateEverVoiced = false
    private var gateRejectFrames = 0
    private var gateSegFallbackLogged = false
    private var gateWarmAt = 0L
    @Volatile private var hostBadge = 0
    @Volatile private var hostHadSpeech = false
    @Volatile private var hostStopAt = 0L
    @Volatile private var hostTalking = false
    @Volatile private var lastDanmuReplyAt = 0L
    private var lastHeartbeatAt = 0L
    private var lastSpeakAt = 0L
    private var lastTimeAt = 0L
    private var lastVoiceAt = 0L
    private var lastWelcomeAt = 0L
    @Volatile private var lineOut = false
    @Volatile private var listenEnabled = false
    private var noiseBadgeAt = 0L
    private var onHostBadge: ((Int) -> Unit)? = null
    private var onRoute: ((Boolean) -> Unit)? = null
    private var pendingTurnTake = false
    private var quietFrames = 0
    private var routeCheckAt = 0L
    @Volatile private var running = false
    @Volatile private var segActive = false
    private var segMs = 0
    private var segSent = 0

    // 场次：开播时向服务端上报拿到
    private var sessionId = 0

    val liveSessionId: Int get() = sessionId

    private var softYieldAt = 0L
    @Volatile private var speakLoud = 0
    private var speakStartAt = 0L
    private var talkFrames = 0
    private var ttsFailStreak = 0
    @Volatile private var ttsSkipServerUntil = 0L
    private var warmDone = false
    private var wasHostTalking = false

    private lateinit var prefs: Prefs
    private val arrivals = ArrayDeque<String>()
    private lateinit var cfg: LiveConfig
    @Volatile private var autoBarge = false
    @Volatile private var micYield = false
    private val prefetched = mutableListOf<Decision>()
    private val prefetchQueue = LinkedList<String>()
    private lateinit var capture: AudioCapture
    private lateinit var gate: VoiceGate
    @Volatile private var gateOn = false
    private lateinit var tts: TtsPlayer
    private lateinit var scope: CoroutineScope
    private val main = Handler(Looper.getMainLooper())
    private val pendingDanmu = ArrayDeque<String>()
    private val pendingLock = Any()
    private var keywordCache = HashMap<String, Long>()
    @Volatile private var speakBase = -200f
    private var noiseFloor = -60f
    private var segBuf = ArrayList<ShortArray>()
    private val segLock = Any()
    private var segPeakDb = -100f
    private lateinit var tickRunnable: Runnable

    enum class State { IDLE, LISTEN, SPEAK, CHECKING }

    /**
     * The self-check gate only applies when requireCheck is set. It passes with a score of at
     * least 60, or with debug or mic-yield mode on.
     */
    fun start(anchorId: Int, requireCheck: Boolean, onResult: (Boolean, String) -> Unit) {
        if (running) { onResult(false, "已经在运行"); return }
        if (requireCheck && !prefs.debugMode && !prefs.micYield && prefs.lastLoopScore < 60) {
            onResult(false, "链路自检未通过（上次 ${prefs.lastLoopScore} 分），先点「链路自检」；或到「我的」页开启调试模式")
            return
        }
        if (prefs.debugMode) Logs.sys("调试模式：跳过链路自检门禁（免内录头也能开播）")
        if (prefs.micYield) Logs.sys("纯播模式：跳过链路自检门禁（麦克风让给抖音）")
        ttsFailStreak = 0
        ttsSkipServerUntil = 0L
        micYield = prefs.micYield
        // In mic-yield mode capture is never started, so listenEnabled stays false and the local
        // barge-in and turn-taking paths stay idle.
        val listening = if (micYield) {
            Logs.sys("纯播模式：麦克风已让给抖音，本场不采音（AI 照常念稿/回弹幕；本地打断与语音接话停用）")
            false
        } else {
            capture.start { pcm, db -> onFrame(pcm, db) }
        }
        listenEnabled = listening
        // The error is logged only when the mic failed on its own, not when it was given up on
        // purpose.
        if (!listening && !micYield) {
            Logs.err("麦克风打不开：本次只做「弹幕回复 + 朗读」，不做打断/冷场补位（检查录音权限或是否被占用）")
        } else if (listening) {
            Logs.sys("采音通路：${capture.sourceName}｜回声消除 ${if (capture.echoCancelOn) "已开启" else "不可用"}｜自动增益 已关闭${if (!capture.echoCancelOn) "（本机不支持 AEC，念稿时打断会偏迟钝）" else ""}")
        }
        pushBadge(if (listening) 1 else 0)
        running = true
        synchronized(pendingLock) { pendingDanmu.clear() }
        resetTopics()
        lastDanmuReplyAt = 0
        lastVoiceAt = System.currentTimeMillis()
        // This backdates the last speech by one full interval, so the opening line is not held
        // back by the minimum gap. For example, with minIntervalMs = 8000, the gap already reads
        // 8000 ms at start.
        lastSpeakAt = System.currentTimeMillis() - cfg.minIntervalMs
        talkFrames = 0; quietFrames = 0
        hostStopAt = 0; hostHadSpeech = false; pendingTurnTake = false
        bargeCooldownUntil = 0; bargeHintAt = 0; speakStartAt = 0
        arrivals.clear()
        ensureSeenLoaded()
        lastWelcomeAt = 0; lastTimeAt = 0
        hostTalking = false
        speakBase = -200f; speakLoud = 0
        segActive = false; segMs = 0; segPeakDb = -100f; noiseFloor = -60f
        gate.reset()
        gate.setLevel(prefs.gateLevel)
        gateOn = true
        gateEverVoiced = false
        gateWarmAt = System.currentTimeMillis()
        gateSegFallbackLogged = false
        gateRejectFrames = 0
        noiseBadgeAt = 0
        segSent = 0
        lastHeartbeatAt = 0
        softYieldAt = 0
        routeCheckAt = 0
        // Forced so the throttle is bypassed and lineOut is current before the route warning below
        // reads it.
        refreshRoute(force = true)
        keywordCache.clear()
        synchronized(segLock) { segBuf.clear() }
        setState(State.LISTEN, "监听中")
        // 场次计时：尚未计时时为当前房间开始计时
        try {
            val rs = RoomStore(ctx)
            // A timingId of 0 means nothing is being timed. A start is marked only if there is an
            // active room.
            if (rs.timingId() == 0L) rs.active()?.let { rs.markStart(it.id) }
        } catch (_: Exception) {}
        if (!lineOut) {
            Logs.sys("没检测到内录头：本场用【外放档】打断（门槛比内录头高一档，主播说话同样会闭嘴）")
            if (AudioRoute.hasBluetooth(ctx)) {
                Logs.err("当前只有蓝牙耳机：内录头没接，AI 的话进不了直播间。要助播出声请插内录头并断开蓝牙")
            }
        }
        scope.launch {
            try {
                val r = Api.startSession(prefs.baseUrl, prefs.token, anchorId)
                // If the report fails, sessionId stays 0. The lookup below then runs with 0, and
                // stop() skips the end report.
                sessionId = r.optInt("session_id", 0)
                Logs.sys("开播，场次 #$sessionId")
            } catch (e: Exception) {
                Logs.err("开播上报失败：${e.message}（本地继续跑）")
            }
            // 查询本场话术寿命，服务端已重新生成时提示
            try {
                // This runs after startSession in the same coroutine, so it sees the freshly
                // assigned sessionId.
                val s = Api.sceneRegen(prefs.baseUrl, prefs.token, sessionId)
                val need = s.optInt("need", 0)
                val played = s.optInt("plays", 0)
                if (s.optInt("regen", 0) == 1) {
                    Logs.sys("本场话术已播满 $need 场，服务端已重新生成一份（${s.optInt("lines", 0)} 句），30 秒内自动换上")
                } else if (need > 0 && played > 0) {
                    Logs.sys("稿子寿命 $played/$need 场（满 $need 场自动重生成）")
                }
            } catch (_: Exception) {}
        }
        main.post(tickRunnable)
        // 稍后播开场白；主播正在说话时让位
        main.postDelayed({
            // stop() may run within the 800 ms delay, so the opening is dropped if the session has
            // already ended.
            if (!running) return@postDelayed
            // The host is only checked while listening. hostBlocks() also needs autoBarge.
            if (listenEnabled && hostBlocks()) {
                Logs.sys("开播时主播正在说话：让位，不抢开场白（等主播停下自动接话）")
            } else speakFor("opening", "", "opening")
        }, 800L)
        onResult(true, "已开始")
    }

    fun stop() {
        if (!running) return
        running = false
        listenEnabled = false
        synchronized(pendingLock) { pendingDanmu.clear() }
        lastDanmuReplyAt = 0
        chainActive = false
        pendingTurnTake = false
        hostHadSpeech = false; hostStopAt = 0
        main.removeCallbacks(tickRunnable)
        tts.stopSpeaking(true)
        capture.stop()
        pushBadge(0)
        synchronized(prefetched) { prefetched.clear() }
        synchronized(prefetchQueue) { prefetchQueue.clear() }
        warmDone = false
        // The id is kept before clearing, because the end report below and the saved report id
        // need it after sessionId is reset.
        val sid = sessionId
        sessionId = 0
        setState(State.IDLE, "已停止")
        // 结束当前房间的场次计时
        try { RoomStore(ctx).finishActive() } catch (_: Exception) {}
        if (sid > 0) {
            // 记下本场场次号
            try { prefs.lastSessionId = sid; prefs.pendingReport = sid } catch (_: Exception) {}
            scope.launch {
                try {
                    val r = Api.stopSession(prefs.baseUrl, prefs.token, sid)
                    Logs.sys("本场结束，时长 ${r.optInt("duration", 0)} 秒，剩余算力 ${r.optInt("credit_balance", 0)} 秒")
                } catch (e: Exception) { Logs.err("收场上报失败：${e.message}") }
            }
        }
    }

    fun release() {
        // stop() runs first, while tts and capture are still usable, and only then are they shut
        // down and the scope cancelled.
        stop()
        tts.shutdown()
        scope.cancel()
    }

    // ---- 输入路由：内录头与外放档切换 ----

    private fun refreshRoute(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // 非强制时 2 秒内最多查一次
        if (!force && now - routeCheckAt < 2000) return
        routeCheckAt = now
        val has = AudioRoute.hasLineOut(ctx)
        // UI callbacks and the baseline reset fire only when the route actually changes.
        if (has != lineOut) {
            lineOut = has
            Logs.sys(
                if (has) "已接入内录头/耳机：自动打断切到灵敏档"
                else "检测不到内录头：自动打断切到外放档（门槛更高，仍会打断）",
            )
            main.post {
                onRoute?.invoke(has)
                // 切到外放档时重置播报音量基线
                if (!has && tts.isSpeaking()) { speakBase = -200f; speakLoud = 0 }
            }
        }
    }

    private fun pushBadge(v: Int) {
        // Repeated values are dropped, so the UI callback only sees changes.
        if (v == hostBadge) return
        hostBadge = v
        main.post { onHostBadge?.invoke(v) }
    }

    private fun markBargeBadge(now: Long) {
        // Badge 3 is held for 1200 ms from now.
        badgeBargeUntil = now + 1200
        wasHostTalking = true
        pushBadge(3)
    }

    // ---- 打断模式 ----

    private fun bargeEnabled(): Boolean = autoBarge && lineOut

    /** 外放（无内录头）时的打断开关 */
    private fun bargeOpenEnabled(): Boolean = autoBarge && !lineOut

    /** 看到主播插话 → 让位 */
    private fun hostBlocks(): Boolean = autoBarge && hostTalking
}
