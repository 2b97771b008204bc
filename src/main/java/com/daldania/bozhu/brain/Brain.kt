/*
 * Runs the live-stream voice assistant. It listens to the microphone and cuts host speech into
 * segments for remote recognition. It also collects viewer comments and arrivals from DanmuBus,
 * lays the configured scene text out as a program of steps, and speaks lines through TtsPlayer
 * using cloud synthesis, a local file cache and background prefetch. Two clocks drive it: onFrame
 * runs for every capture frame (about 20 ms) to do level gating, segmenting and barge-in, and
 * tickRunnable runs once a second on the main Handler to send heartbeats, answer comments, raise
 * topics, take turns and fill silence. Most speaking paths meet at speakFor, chainNext and play;
 * the composing flag lets only one line be prepared at a time, and speakEpoch and chainActive let
 * a host barge-in cancel work already under way. Callers load a config and init TTS, then call
 * start; stop undoes start, and release stops, shuts TTS down and cancels the coroutine scope.
 */
package com.daldania.bozhu.brain

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.daldania.bozhu.audio.AudioCapture
import com.daldania.bozhu.audio.AudioRoute
import com.daldania.bozhu.audio.LoopbackCheck
import com.daldania.bozhu.audio.TtsPlayer
import com.daldania.bozhu.audio.VoiceGate
import com.daldania.bozhu.core.DanmuBus
import com.daldania.bozhu.core.DanmuFilter
import com.daldania.bozhu.core.DouyinAction
import com.daldania.bozhu.core.LiveConfig
import com.daldania.bozhu.core.Logs
import com.daldania.bozhu.core.Prefs
import com.daldania.bozhu.core.RoomStore
import com.daldania.bozhu.core.VoicePref
import com.daldania.bozhu.net.Api
import com.daldania.bozhu.net.CheckResult
import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.LinkedList
import java.util.Locale
import java.util.Random
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The default scope pairs a SupervisorJob with the IO dispatcher, so one failing network or
 * synthesis coroutine does not cancel its siblings, and blocking calls such as Thread.sleep in
 * fetchTts and collect run on IO threads there. The main Handler carries the UI callbacks, the
 * tick loop and the body of play, so most per-line speaking state is touched from the main thread.
 */
class Brain(ctx: Context, val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO), internal val main: Handler = Handler(Looper.getMainLooper())) {

    /**
     * active is set to this in start and cleared in stop only while it still points to this
     * instance, so an older instance stopping does not clear a newer one.
     */
    companion object {
        // 当前活跃实例
        @Volatile var active: Brain? = null
    }

    /**
     * CHECKING makes onFrame only buffer audio while selfCheck measures; SPEAK is what the muted
     * setter and the 12-second watchdog in play test to see whether a line is still in flight.
     */
    enum class State { IDLE, LISTEN, SPEAK, CHECKING }

    // ===== 对外回调 =====
    var onState: ((State, String) -> Unit)? = null
    /**
     * onLevel receives each frame's dB level and whether the frame counted as voice; like onState,
     * onHostTalking and onHostBadge, it is posted to the main Handler rather than called on the
     * capture thread.
     */
    var onLevel: ((Float, Boolean) -> Unit)? = null
    var onLog: ((String) -> Unit)? = null
    var onSpeakText: ((String, String) -> Unit)? = null
    var onHostSpeech: ((String) -> Unit)? = null
    var onHostTalking: ((Boolean) -> Unit)? = null
    var onAsrState: ((Boolean) -> Unit)? = null
    /**
     * onHostBadge values used here: 0 microphone not listening, 1 listening, 2 host talking, 3
     * host barged in (held for 1200 ms by markBargeBadge).
     */
    var onHostBadge: ((Int) -> Unit)? = null
    var onRoute: ((Boolean) -> Unit)? = null
    /**
     * onReloadScript is only forwarded by reloadScript, which returns false when no handler is
     * set.
     */
    var onReloadScript: (() -> Boolean)? = null

    // ===== 内部状态 =====
    var cfg: LiveConfig = LiveConfig.empty()
        private set
    @Volatile
    var autoBarge: Boolean = false
    /**
     * segSent counts segments that passed every filter in endSegment and were sent for
     * recognition; onFrame compares it before and after endSegment to learn whether the segment it
     * just closed was really sent.
     */
    private var segSent = 0
    /** 正在播报的话术文本。 */
    @Volatile
    private var nowText = ""
    /** 正在播报的话术类型。 */
    @Volatile
    private var nowKind = ""
    @Volatile
    var lineOut: Boolean = false
        private set
    @Volatile
    internal var running = false
        private set

    /**
     * programPos indexes the next Step to play. chainNext moves past a step before playing it, so
     * a program line that is playing sits at programPos - 1, which stepName, queueFrom and
     * skipQueue rely on.
     */
    private var programPos = 0
    @Volatile
    private var segActive = false          // 真正在喷帧
    /**
     * segUploading is raised in endSegment and lowered in the request's finally block; asrPending
     * counts an upload only while asrInflightUntil, set 60 seconds ahead on each send, has not
     * passed.
     */
    @Volatile
    private var segUploading = 0           // 排队+在飞 段数量
    @Volatile
    private var asrInflightUntil = 0L      // 最早在飞段的兜底过期戳
    /**
     * composing is the single-line lock. lockCompose claims it with compare-and-set, and play,
     * chainNext, playFallback and bargeIn release it on their early exits. sayNow and the barge
     * path of speakFor set or clear it directly.
     */
    internal val composing = AtomicBoolean()
    @Volatile
    private var composingAt = 0L

    /**
     * listenEnabled mirrors whether capture.start succeeded in start, and is false in micYield
     * mode. While it is false, onFrame only buffers; stop clears it before stopping capture.
     */
    @Volatile
    private var listenEnabled = false
    @Volatile
    var micYield: Boolean = false

    /**
     * Only the application context is kept, so the long-lived instance is not tied to an Activity.
     */
    private val ctx = ctx.applicationContext
    val prefs = Prefs(ctx)
    val capture = AudioCapture()
    val tts = TtsPlayer(this.ctx)
    private val gate = VoiceGate()

    /**
     * gateOn is set in start and turned off by onFrame when the voice gate has rejected loud audio
     * for a long time without ever passing a frame; after that, loudness alone decides what counts
     * as voice.
     */
    @Volatile
    private var gateOn = false

    /**
     * program holds the ordered Steps built from the scene. pushRound and insertUrgent append to
     * it and chainNext reads it; pushRound, applyLiveConfig, clearQueue, topQueue and skipQueue
     * remove from it.
     */
    private val program = ArrayList<Step>()
    /**
     * batchPool maps a normalized source line to a generation number and then to that generation's
     * rewritten lines. batchLoading records generations whose requests are still running, so
     * ensureBatch starts each one only once.
     */
    private val batchPool = HashMap<String, HashMap<Int, ArrayList<String>>>()
    private val batchLoading = HashMap<String, HashSet<Int>>()
    /**
     * noiseFloor is an exponential average of quiet frames only (98% old, 2% new per frame) and is
     * reset to -60 dB at start; vadTh uses it so the threshold follows the room.
     */
    private var noiseFloor = 0f

    /** 抢占合成锁，抢到时记下开始时间。 */
    internal fun lockCompose(): Boolean {
        // Compare-and-set means exactly one concurrent caller gets true; composingAt records when
        // the winner took the lock.
        if (!composing.compareAndSet(false, true)) return false
        composingAt = System.currentTimeMillis()
        return true
    }

    /** VAD 门限：配置门限与噪底+9dB 取小，不低于 -50dB。 */
    private fun vadTh(): Float = minOf(AudioCapture.dbThreshold(cfg.vadThreshold), noiseFloor + 9f).coerceAtLeast(-50f)

    /**
     * Example: a segment was sent 2 s ago and nothing is being recorded, so segActive is false,
     * segUploading is 1 and asrInflightUntil is 58 s away, giving true. It turns false when the
     * result returns, or after 60 s even if the counter has not dropped.
     */
    val asrPending: Boolean get() = segActive || (segUploading > 0 && System.currentTimeMillis() < asrInflightUntil)

    /** 送识别时尾部要带的帧数（每帧 20ms，至少 5 帧）。 */
    private fun segTailFrames(): Int = (cfg.asrTailMs / 20).coerceAtLeast(5)

    /** 等远端识别结果的保底时长：尾音时长 + 900ms，最多 4 秒。 */
    private fun asrWaitMs(): Long = (cfg.asrTailMs + 900L).coerceAtMost(4000L)

    val isRunning: Boolean get() = running

    // 播报中 = TtsPlayer 正在说。
    val isSpeaking: Boolean get() = tts.isSpeaking

    val cfgAutoStart: Boolean get() = cfg.autoStart

    val micReady: Boolean get() = listenEnabled

    val levelDb: Float get() = capture.lastDb
    /**
     * vadDb exposes the live threshold from vadTh. Example: a configured threshold that maps to
     * -40 dB and a noise floor of -60 dB give min(-40, -51) = -51, which is then raised to the -50
     * dB floor.
     */
    val vadDb: Float get() = vadTh()
    /**
     * The gate summary is shown only while gateOn; after the fallback, the text says plain energy
     * detection is in use.
     */
    val gateInfo: String get() = if (gateOn) gate.summary() else "人声闸门已关（本场地不适用，退回纯能量判定）"
    /** 识别力度切档（0/1/2），存进 Prefs。 */
    fun setGateLevel(v: Int) { val level = v.coerceIn(0, 2); prefs.gateLevel = level; gate.level = level; Logs.sys("识别力度切到「${gate.levelName()}」（${gate.summary()}）") }
    /**
     * Reads the stored level rather than the gate, so any value other than 0 or 2 is shown as
     * standard.
     */
    val gateLevelName: String get() = when (prefs.gateLevel) { 0 -> "宽松"; 2 -> "严格"; else -> "标准" }
    val sentSegments: Int get() = segSent
    val audioSource: String get() = capture.sourceName
    val echoCancelOn: Boolean get() = capture.echoCancelOn

    /** 当前正在播报的话术（类型, 文本），没有则为 null。 */
    fun nowSpeaking(): Pair<String, String>? { val t = nowText; if (t.isBlank()) return null; return nowKind to t }

    /** 把话术类型 code 翻成中文。 */
    private fun triggerCn(t: String): String = when (t) {
        "opening" -> "开场"
        "guide" -> "引导"
        "interact" -> "互动"
        "qa", "comment" -> "弹幕回复"
        "keyword" -> "关键词触发"
        "manual" -> "插话"
        "time" -> "报时"
        "welcome" -> "欢迎进场"
        else -> "话术"
    }
    /**
     * Groups triggers into three labels that travel with each spoken line and appear in muted
     * logs; anything other than a comment, welcome or turn_take counts as reading the script.
     */
    internal fun sourceTag(t: String): String = when (t) {
        "qa", "comment", "welcome" -> "回弹幕"
        "turn_take" -> "回复"
        else -> "读话术"
    }

    // ===== 配置 =====
    fun loadConfig(json: String) {
        // Blank input is ignored, and a parse error only logs and keeps the previous cfg.
        // VoicePref is loaded first so its stored voice choice is applied over the JSON. Unlike
        // setConfig, this does not resync spoken counts or reset the program.
        if (json.isBlank()) return
        try {
            VoicePref.load(prefs)
            cfg = LiveConfig(VoicePref.applyTo(JSONObject(json)))
            prefs.loopRequired = cfg.loopRequired
            tts.setSpeed(cfg.ttsSpeed)
            tts.boostPct = cfg.ttsBoost
        } catch (e: Exception) {
            Logs.err("配置解析失败：${e.message}")
        }
    }
    /**
     * Replaces cfg outright and resets the program only when stopped. While running, steps already
     * queued keep their old text, and steps added later by pushRound read the new config.
     */
    fun setConfig(c: LiveConfig) { cfg = c; syncSpokenCount(c); prefs.loopRequired = c.loopRequired; tts.setSpeed(c.ttsSpeed); tts.boostPct = c.ttsBoost; if (!running) resetProgram() }
    fun reloadScript(): Boolean = onReloadScript?.invoke() ?: false

    // 话术稿签名：场景各段拼起来取 hash，用来判断稿子是否变了。
    fun sceneSig(c: LiveConfig): String = (c.sceneOpen + "|" + c.sceneGuide + "|" + c.sceneClose + "|" + c.scenePoints.joinToString("|") + "|" + c.sceneWelcomes.joinToString("|") + "|" + c.sceneInteract.joinToString("|") + "|" + c.sceneQa.joinToString("|", transform = SceneSig)).hashCode().toString()
    /**
     * Timing and voice settings are always applied, but only a changed scene signature (the
     * hashCode of the joined scene fields) clears the batch caches, resyncs spoken counts and
     * rebuilds the program; the return value says whether the scene changed. While running, only
     * unplayed steps are dropped, and the point, interaction and QA cursors keep their values, so
     * new text comes in at the same rotation points.
     */
    fun applyLiveConfig(c: LiveConfig): Boolean {
        val sceneChanged = sceneSig(cfg) != sceneSig(c)
        cfg = c
        prefs.loopRequired = c.loopRequired
        tts.setSpeed(c.ttsSpeed)
        tts.boostPct = c.ttsBoost
        if (!sceneChanged) return false
        syncSpokenCount(c)
        synchronized(batchPool) { batchPool.clear() }
        synchronized(batchLoading) { batchLoading.clear() }
        if (!running) { resetProgram(); return true }
        if (programPos < program.size) program.subList(programPos, program.size).clear()
        ensureProgram()
        Logs.sys("本场话术已更新，下一句按新稿子念（讲解 ${c.scenePoints.size} 条 / 互动 ${c.sceneInteract.size} 条 / 问答 ${c.sceneQa.size} 条）")
        return true
    }
    /**
     * The stored volume is applied before init; the callback logs and forwards whether the engine
     * came up.
     */
    fun initTts(onReady: (Boolean) -> Unit) {
        tts.volumePct = prefs.voiceVol
        tts.init { ok ->
            if (ok) Logs.sys("语音引擎就绪（助播音量 ${prefs.voiceVol}%）")
            else Logs.err("语音引擎不可用：请到系统设置里安装中文语音包")
            onReady(ok)
        }
    }

    /** 助播音量即刻生效并存进 Prefs。 */
    fun setVoiceVolume(pct: Int) { val vol = pct.coerceIn(0, 100); prefs.voiceVol = vol; tts.volumePct = vol }

    /**
     * 播报增音（100~300%），只是本地软件增益。
     */
    fun setVoiceBoost(pct: Int) {
        // Values below 100 fall back to 100 and values above 300 are capped: 50 gives 100, 250
        // stays 250 and 400 gives 300. The value is not stored in Prefs, so a later setConfig
        // overwrites it with cfg.ttsBoost.
        val d = (if (pct >= 100) pct.coerceAtMost(300) else 100)
        tts.boostPct = d
        Logs.sys("播报增音调到 ${d}%（软件增音，抖音原声不受影响）")
    }

    /**
     * 音色选择：写 Prefs（voicePick）→ 重新载入 VoicePref → 重新生成 cfg，保留当前增音。下一句生效。
     * serverVoice：选了 auto 时写进 bootstrap 配置的音色。返回音色标签。
     */
    fun setVoicePick(pick: String, serverVoice: String = ""): String {
        // The order matters: store the pick, optionally write serverVoice into the saved bootstrap
        // JSON, reload VoicePref, drop audio prefetched with the old voice, then rebuild cfg from
        // the bootstrap so cfg.ttsVoice follows the new pick.
        prefs.voicePick = pick.ifBlank { "auto" }
        // 选了 auto 且给了 serverVoice 时，把它写进 bootstrap 配置的 tts.voice。
        if (prefs.voicePick == "auto" && serverVoice.isNotEmpty()) {
            try {
                val b = prefs.bootstrapJson
                if (b.isNotEmpty()) {
                    val o = JSONObject(b)
                    // optJSONObject gives null when the key is missing, so a fresh tts object is
                    // created and attached before the voice is written.
                    val tts = o.optJSONObject("tts") ?: JSONObject().also { o.put("tts", it) }
                    tts.put("voice", serverVoice)
                    prefs.bootstrapJson = o.toString()
                }
            } catch (e: Exception) { Logs.err("同步默认音色失败：${e.message ?: ""}") }
        }
        VoicePref.load(prefs)
        clearVoiceAudio()
        // setConfig resets tts.boostPct from the config, so the current boost is saved here and
        // restored afterwards to keep a manual setVoiceBoost.
        val boost = tts.boostPct
        try {
            val b = prefs.bootstrapJson
            if (b.isNotEmpty()) setConfig(LiveConfig(VoicePref.applyTo(JSONObject(b))))
        } catch (e: Exception) { Logs.err("换音色后配置没刷新：${e.message ?: e.javaClass.simpleName}") }
        tts.boostPct = boost
        val label = VoicePref.label()
        Logs.sys("音色已切换：$label（下一句生效）")
        return label
    }

    /** 试听一句当前助播音量。 */
    fun voicePreview() { val v = prefs.voiceVol; val line = if (v <= 0) "当前音量零，助播没有声音" else "助播音量，百分之$v"; Logs.sys("试听助播音量 ${v}%"); tts.speak(line, 8000, VoicePreviewListener()) }

    /**
     * badgeBargeUntil holds the barge badge (3) until 1200 ms after a barge, so per-frame badge
     * updates in onFrame and setHostTalking do not replace it straight away.
     */
    private var badgeBargeUntil = 0L
    private var bargeHintAt = 0L
    @Volatile private var gateEverVoiced = false
    /**
     * gateRejectFrames counts loud frames the voice gate turned down; together with gateWarmAt and
     * gateEverVoiced it decides the gate fallback in onFrame.
     */
    private var gateRejectFrames = 0
    private var gateSegFallbackLogged = false
    private var gateWarmAt = 0L
    @Volatile private var hostBadge = 0
    @Volatile private var hostHadSpeech = false
    /**
     * hostStopAt is when the host last went quiet; 0 means no turn-take is waiting, and tick sets
     * it back to 0 once it has handled it.
     */
    @Volatile internal var hostStopAt = 0L
    private var lastHeartbeatAt = 0L
    private var lastTimeAt = 0L
    private var lastVoiceAt = 0L
    private var lastWelcomeAt = 0L
    private var noiseBadgeAt = 0L
    private var quietFrames = 0
    /**
     * routeCheckAt limits refreshRoute to one audio-route query every 2 seconds when it is called
     * from the frame loop.
     */
    private var routeCheckAt = 0L

    // 场次：开播时向服务端上报拿到

    val liveSessionId: Int get() = sessionId

    private var softYieldAt = 0L
    private var talkFrames = 0
    private var wasHostTalking = false

    /**
     * keywordCache maps trigger words to when they last fired, for per-trigger cooldowns; start
     * clears it.
     */
    private var keywordCache = HashMap<String, Long>()
    /**
     * Refuses when already running. When requireCheck is set, it also refuses unless debug mode or
     * micYield is on or the last loop-check score is at least 60. It then opens the microphone
     * (skipped in micYield), resets all per-session state, registers the comment listener and
     * reports the session in the background. The opening line is scheduled at 800 ms and the first
     * tick at 1000 ms, and onResult reports success before either has run.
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
        autoBarge = prefs.autoBarge
        // capture.start returns whether recording opened; its frame callback is onFrame, which
        // then runs on the capture thread.
        val listening = if (micYield) {
            Logs.sys("纯播模式：麦克风已让给抖音，本场不采音（AI 照常念稿/回弹幕；本地打断与语音接话停用）")
            false
        } else {
            capture.start({ pcm, db -> onFrame(pcm, db) })
        }
        listenEnabled = listening
        if (!listening && !micYield) {
            Logs.err("麦克风打不开：本次只做「弹幕回复 + 朗读」，不做打断/冷场补位（检查录音权限或是否被占用）")
        } else if (listening) {
            Logs.sys("采音通路：${capture.sourceName}｜回声消除 ${if (capture.echoCancelOn) "已开启" else "不可用"}｜自动增益 已关闭${if (!capture.echoCancelOn) "（本机不支持 AEC，念稿时打断会偏迟钝）" else ""}")
        }
        pushBadge(if (listening) 1 else 0)
        running = true
        active = this
        DanmuBus.register(danmuListener)
        synchronized(pendingLock) { pendingDanmu.clear() }
        resetTopics()
        lastDanmuReplyAt = 0
        lastVoiceAt = System.currentTimeMillis()
        // lastSpeakAt is back-dated by minIntervalMs so the silence rule in tick is already met,
        // while the opening at 800 ms still comes before the first tick at 1000 ms.
        lastSpeakAt = System.currentTimeMillis() - cfg.minIntervalMs
        talkFrames = 0; quietFrames = 0
        hostStopAt = 0; hostHadSpeech = false; pendingTurnTake = false
        bargeCooldownUntil = 0; bargeHintAt = 0; speakStartAt = 0
        arrivals.clear()
        ensureSeenLoaded()
        lastWelcomeAt = 0; lastTimeAt = 0
        hostTalking = false
        speakBase = -200f; speakLoud = 0
        // noiseFloor starts at -60 dB, so vadTh begins at the lower of the configured threshold
        // and -51 dB, never below -50 dB. The floor then adapts from quiet frames.
        segActive = false; segMs = 0; segPeakDb = -100f; noiseFloor = -60f
        gate.reset()
        gate.level = prefs.gateLevel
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
        // The forced check sets lineOut before the no-line-out warning below runs and before any
        // frame is handled.
        refreshRoute(force = true)
        keywordCache.clear()
        synchronized(segLock) { segBuf.clear() }
        setState(State.LISTEN, "监听中")
        // 场次计时：尚未计时时为当前房间开始计时
        try {
            val rs = RoomStore(ctx)
            if (rs.timingId() == 0L) rs.active()?.let { rs.markStart(it.id) }
        } catch (_: Exception) {}
        if (!lineOut) {
            Logs.sys("没检测到内录头：本场用【外放档】打断（门槛比内录头高一档，主播说话同样会闭嘴）")
            if (AudioRoute.hasBluetooth(ctx)) {
                Logs.err("当前只有蓝牙耳机：内录头没接，AI 的话进不了直播间。要助播出声请插内录头并断开蓝牙")
            }
        }
        // The session is reported off the main thread. sessionId stays 0 if the report fails, and
        // the scene-regeneration query that follows then runs with that 0.
        scope.launch {
            try {
                val r = Api.startSession(prefs.baseUrl, prefs.token, anchorId)
                sessionId = r.optInt("session_id", 0)
                Logs.sys("开播，场次 #$sessionId")
            } catch (e: Exception) {
                Logs.err("开播上报失败：${e.message}（本地继续跑）")
            }
            // 查询本场话术寿命，服务端已重新生成时提示
            try {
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
        // 节拍从开场白之后起跳，免得冷场续播抢在开场白前把程序先念起来
        main.postDelayed(tickRunnable, 1000L)
        // 稍后播开场白；主播正在说话时让位
        main.postDelayed({
            // running is checked again because stop may have run during the 800 ms delay. If the
            // host is already talking, the opening is dropped rather than deferred, and tick's
            // turn-take or silence rule speaks later.
            if (!running) return@postDelayed
            if (listenEnabled && hostBlocks()) {
                Logs.sys("开播时主播正在说话：让位，不抢开场白（等主播停下自动接话）")
            } else speakFor("opening", "", "opening")
        }, 800L)
        onResult(true, "已开始")
    }

    /**
     * Does nothing when not running. It clears running first so tick, onDanmu and the frame path
     * stop acting. It then unhooks comments, cancels the tick, stops speech and capture, drops
     * prefetch work and zeroes the session id, and only then sends the end report.
     */
    fun stop() {
        if (!running) return
        running = false
        if (active === this) active = null
        DanmuBus.unregister(danmuListener)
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
        // The id is copied before it is zeroed, so the stored pendingReport and the end report
        // still refer to the session that just ended.
        val sid = sessionId
        sessionId = 0
        setState(State.IDLE, "已停止")
        // 结束当前房间的场次计时
        try { RoomStore(ctx).finishActive() } catch (_: Exception) {}
        if (sid > 0) {
            // 记下本场场次号
            try { prefs.lastSessionId = sid; prefs.pendingReport = sid } catch (_: Exception) {}
            @OptIn(ExperimentalCoroutinesApi::class) scope.launch(start = CoroutineStart.ATOMIC) {   // release() cancels the scope right after stop(); the end report still runs
                try {
                    val r = Api.stopSession(prefs.baseUrl, prefs.token, sid)
                    Logs.sys("本场结束，时长 ${r.optInt("duration", 0)} 秒，剩余算力 ${r.optInt("credit_balance", 0)} 秒")
                } catch (e: Exception) { Logs.err("收场上报失败：${e.message}") }
            }
        }
    }

    /**
     * stop runs first so the end report is launched while the scope is still alive; after
     * scope.cancel, later scope.launch calls from this instance no longer run their bodies.
     */
    fun release() {
        stop()
        tts.shutdown()
        scope.cancel()
    }

    // ---- 输入路由：内录头与外放档切换 ----

    private fun refreshRoute(force: Boolean = false) {
        // Called per frame and from start. When the route changes, it logs and posts onRoute; on a
        // change to no line-out during speech, it also resets the barge baseline so the louder
        // speaker level is learned again.
        val now = System.currentTimeMillis()
        // 非强制时 2 秒内最多查一次
        if (!force && now - routeCheckAt < 2000) return
        routeCheckAt = now
        val has = AudioRoute.hasLineOut(ctx)
        if (has != lineOut) {
            lineOut = has
            Logs.sys(
                if (has) "已接入内录头/耳机：自动打断切到灵敏档"
                else "检测不到内录头：自动打断切到外放档（门槛更高，仍会打断）",
            )
            main.post {
                onRoute?.invoke(has)
                // 切到外放档时重置播报音量基线
                if (!has && tts.isSpeaking) { speakBase = -200f; speakLoud = 0 }
            }
        }
    }

    /**
     * Posts only on a change, so the per-frame calls from onFrame do not flood the main thread.
     */
    private fun pushBadge(v: Int) {
        if (v == hostBadge) return
        hostBadge = v
        main.post { onHostBadge?.invoke(v) }
    }

    private fun markBargeBadge(now: Long) {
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


    /**
     * paused is set only by setPausedByConsole. While it is true, tick still sends heartbeats but
     * skips everything else, and sentenceEndInterleave, maybeTopic, tickDanmu and insertUrgent
     * also hold back.
     */
    @Volatile private var paused = false

    /* ============ 场景稿语音链 ============ */
    @Volatile internal var chainActive = false

    /** 主播正在说话 */
    @Volatile private var hostTalking = false

    internal var turnSeq = 0


    /**
     * lastCommentAt is the shared cooldown clock for comment replies; consumePendingReplyIfIdle,
     * tickDanmu and maybeTopic all set it.
     */
    private var lastCommentAt = 0L
    private val TIME_GAP_MS: Long = 180_000L
    private val REPLY_COOLDOWN_MS: Long = 8_000L
    private val REPLY_URGENT_GAP_MS: Long = 3_000L
    private val WELCOME_COOLDOWN: Long = 30_000L
    private val rnd = Random()

    /**
     * pendingDanmu is used in interval mode and pendingReply otherwise (see onDanmu). Both are
     * guarded by pendingLock and hold the whole raw comment, nickname included, so duplicates are
     * found by exact text.
     */
    private val pendingDanmu = ArrayDeque<String>()
    private val pendingLock = Any()
    private val pendingReply = ArrayDeque<String>()

    /* ============ 话题模式：听众反复问同一件事 → 主动专门讲一段 ============ */
    /** 某个话题出现了几次 */
    private val topicHits = HashMap<String, Int>()
    /** 该话题的原话样本（去重、最多3条） */
    private val topicSamples = HashMap<String, ArrayDeque<String>>()
    /** 提问的人 */
    private val topicUsers = HashMap<String, MutableSet<String>>()
    /** 本轮已讲过的话题（只讲一次） */
    private val topicDone = HashSet<String>()
    private val topicLock = Any()

    /** 一轮开口词 */
    private val TURN_OPENERS: Array<String> = arrayOf("嗯", "对", "是", "没错", "好", "哈哈", "确实", "那")

    /** 带货/违规话术特征词 */
    private val SELLING_WORDS: Array<String> = arrayOf("下单", "拍", "链接", "优惠", "库存", "秒杀", "抢")


    /* ============ 场景稿问答：听众提问命中就用写好的回答 ============ */
    /** 最近的听众提问 */
    internal class RecentAsk(val who: String, val what: String, val at: Long) { var qaUsed = false }
    /**
     * recentAsks holds viewer questions with their nickname and time. onDanmu prunes it and
     * appends to it, and pickLiveAsk marks an entry used so each question is answered from the
     * script at most once.
     */
    private val recentAsks = ArrayList<RecentAsk>()
    private val ASK_QA_MIN_MS: Long = 3_000L   // 问完到拿稿回复的最短间隔
    private val ASK_QA_MAX_MS: Long = 120_000L   // 超过这个间隔视为过期

    /** 随机挑一句闲聊回应，有昵称时先点名致谢 */
    private fun chitChatLine(asker: String): String {
        // Returns one of six fixed lines; a non-empty asker adds a thank-you in front, e.g. asker
        // 小王 gives 谢谢小王，followed by the line.
        val lines = arrayOf(
            "在呢在呢，欢迎来到直播间，先点个关注不迷路~",
            "来啦，坐稳了，咱们正在讲重点，别划走哈",
            "感谢支持！觉得有用给主播扣个1",
            "哈哈欢迎欢迎，有什么想问的打在公屏上",
            "在的在的，刚进来的家人先关注一下，马上讲干货",
            "谢谢捧场，人多热闹，主播更有劲儿了"
        )
        val base = lines[rnd.nextInt(lines.size)]
        return if (asker.isNotEmpty()) "谢谢${asker}，$base" else base
    }

    /**
     * 给回答开头补上提问归属：有昵称就点名，没有就用"有家人问"。
     * 提问不宜复述（questionBad 或含禁词）时只补归属，不复述原问题。
     */
    internal fun ensureAskIntro(text: String, asker: String, question: String, questionBad: Boolean = false): String {
        // Example: asker 小王 and body 有家人问发货快吗，两天到 find 有家人 at index 0, so the result is
        // 小王问发货快吗，两天到. Example: a question containing 微信 takes the no-repeat branch, so asker 小王
        // and body 加不了 give 小王问，加不了, and the question itself is never read out.
        val body = text.trim()
        if (body.isEmpty()) return body
        var who = "有家人"
        if (!questionBad && !hasBannedWord(question)) {
            if (asker.isNotEmpty() && body.contains(asker)) return body
            if (asker.isNotEmpty()) {
                // 开头几个字里的泛称换成真实昵称
                for (generic in arrayOf("有家人", "有朋友", "有观众", "这位家人", "有人")) {
                    val at = body.indexOf(generic)
                    // Only a generic phrase that starts within the first seven characters is
                    // replaced, so a 有人 deep inside the answer is left alone.
                    if (at in 0 until 7) return body.substring(0, at) + asker + body.substring(at + generic.length)
                }
            }
            // If the first 14 characters already contain a form like 问， or 问的, the answer already
            // names the question and is returned unchanged.
            val head = body.take(14)
            if (head.contains("问，") || head.contains("问：") || head.contains("问,") ||
                head.contains("问:") || head.contains("问的")) return body
            val ask = cleanAsk(question)
            if (ask.isEmpty()) return body
            val normBody = normText(body)
            val normAsk = normText(ask)
            // 回答里已经复述了问题，就不再重复问题原文
            val echoed = normAsk.length >= 4 && normBody.contains(normAsk.take(6))
            if (asker.isNotEmpty()) who = asker
            return if (echoed) "${who}问，$body" else "${who}问，$ask。$body"
        }
        if (asker.isNotEmpty()) who = asker
        if (asker.isNotEmpty() && body.contains(asker)) return body
        return "${who}问，$body"
    }

    /** 挑一条在时间窗内、能命中本场问答的真实提问，用稿子作答 */
    private fun pickLiveAsk(): String? {
        // Scans in insertion order and takes the first unused question aged 3 s to 120 s that
        // matches the scene QA and passes qaFit. The entry is marked used inside the lock, so two
        // callers cannot both answer the same question.
        val now = System.currentTimeMillis()
        synchronized(recentAsks) {
            for (ra in recentAsks) {
                if (ra.qaUsed) continue
                val age = now - ra.at
                if (age < ASK_QA_MIN_MS || age > ASK_QA_MAX_MS) continue
                val hit = matchQa(ra.what) ?: continue
                // 反错配：原文与命中答库问题的二字组重叠率不足 40% 时跳过
                if (!qaFit(ra.what, hit.first)) continue
                ra.qaUsed = true
                Logs.sys("弹幕回复改用真实提问：${ra.who.ifEmpty { "（无昵称）" }} · ${ra.what.take(16)}")
                return qaLine(ra.who, ra.what, hit)
            }
            return null
        }
    }

    /** 原文与稿子问句的二字滑窗重叠率是否达到 40% */
    private fun qaFit(ask: String, qa: String): Boolean {
        // Both sides are normalized, and a QA question shorter than four characters never fits.
        // Example: QA 这个多少钱 has four bigrams (这个, 个多, 多少, 少钱); the ask 多少钱呀 contains 多少 and 少钱, so
        // 2 × 100 / 4 = 50, which passes the 40 threshold.
        val a = normText(ask); val q = normText(qa)
        if (a.length < 2 || q.length < 4) return false
        var hit = 0
        for (i in 0 until q.length - 1) if (a.contains(q.substring(i, i + 2))) hit++
        return hit * 100 / (q.length - 1) >= 40
    }

    /** 内容词→话题归类 */
    private val TOPIC_WORDS: List<Pair<String, List<String>>> = listOf(
        "价格" to listOf("多少钱", "价格", "贵", "便宜", "优惠"),
        "发货" to listOf("发货", "快递", "几天到", "包邮"),
        "尺码" to listOf("尺码", "码数", "尺寸", "多大"),
        "质量" to listOf("质量", "正品", "售后", "保修"))

    /** 找出文本所属话题；命中多个关键词时取最长的那个 */
    private fun topicOf(text: String): Pair<String, String>? {
        // Keeps the single longest keyword across all topics. Example: 包邮吗多少钱 matches 包邮 (2
        // characters, 发货) and 多少钱 (3 characters, 价格), so it returns 价格 with 多少钱; on equal lengths
        // the earlier topic is kept.
        val lower = text.lowercase(Locale.ROOT)
        var best: Pair<String, String>? = null
        var bestLen = 0
        for ((topic, words) in TOPIC_WORDS) {
            for (word in words) {
                if (word.length > bestLen && lower.contains(word)) {
                    best = Pair(topic, word)
                    bestLen = word.length
                }
            }
        }
        return best
    }

    /** 累计话题命中次数、提问人和原话样本 */
    private fun noteTopic(content: String, asker: String) {
        // Topics already covered are not counted. Each topic keeps up to three distinct samples of
        // the first 24 characters and a set of askers, so one person repeating a question raises
        // the hit count but not the user count.
        if (!prefs.topicMode) return
        val topic = topicOf(content)?.first ?: return
        synchronized(topicLock) {
            if (topic in topicDone) return
            topicHits[topic] = (topicHits[topic] ?: 0) + 1
            if (asker.isNotEmpty()) topicUsers.getOrPut(topic) { HashSet() }.add(asker)
            val samples = topicSamples.getOrPut(topic) { ArrayDeque() }
            val s = content.take(24)
            if (s.isNotEmpty() && !samples.contains(s) && samples.size < 3) samples.addLast(s)
        }
    }

    /** 扫话题：找到达阈值且未讲过的话题就专门讲一段 */
    private fun maybeTopic(): Boolean {
        // Runs only in topic mode and only when nothing is speaking or composing. The threshold is
        // clamped to 2..20, and the first qualifying topic in HashMap order wins. The topic is
        // marked done inside the lock before speakFor is called, so it is chosen at most once per
        // session, whatever speakFor then does.
        if (!prefs.topicMode) return false
        if (!running || paused || tts.isSpeaking || composing.get()) return false
        val threshold = prefs.topicThreshold.coerceIn(2, 20)
        val topic: String; val count: Int; val users: Int; val samples: List<String>
        synchronized(topicLock) {
            var pick: String? = null; var pickCount = 0
            for ((t, c) in topicHits) {
                if (c >= threshold && t !in topicDone) { pick = t; pickCount = c; break }
            }
            val t = pick ?: return false
            topicDone += t
            topic = t; count = pickCount
            users = topicUsers[t]?.size ?: 0
            samples = topicSamples[t]?.toList() ?: emptyList()
        }
        val refs = if (samples.isEmpty()) "" else "，原话：" + samples.joinToString("、") { "「$it」" }
        val note = "大家都在反复问「$topic」（${count} 次）$refs"
        Logs.sys("「${topic}」已被问 ${count} 次（${users} 人）→ 专门讲一段")
        // Moving the comment clock here makes the reply cooldowns count from the topic segment.
        lastCommentAt = System.currentTimeMillis()
        speakFor("topic", note, "topic")
        return true
    }

    /** 清空话题统计并复位轮次计数 */
    private fun resetTopics() {
        // Called from start, so topic counts and done marks last for one session.
        synchronized(topicLock) { topicHits.clear(); topicSamples.clear(); topicUsers.clear(); topicDone.clear() }
        turnSeq = 0
    }

    /** 句首六个字里有一轮开口词 */
    internal fun hasTurnOpener(text: String): Boolean {
        val head = text.trim().take(6)
        if (head.isEmpty()) return false
        return TURN_OPENERS.any { head.contains(it) }
    }

    /** 话术特征词命中（带货/违规）。 */
    internal fun looksLikeSelling(text: String): Boolean {
        if (text.isEmpty()) return false
        return SELLING_WORDS.any { text.contains(it) }
    }

    /** 从设置里解析弹幕关键词列表 */
    private fun danmuKeywords(): List<String> =
        prefs.danmuKeywords.split(',', '，', '、', ' ', '\n').map { it.trim() }.filter { it.isNotEmpty() }

    /** 同句反复弹幕只排一份，避免队列被刷屏；最多 40 条，满了丢最旧的 */
    private fun enqueueDanmu(text: String) {
        // Example: the same nickname-plus-text arriving twice is queued once, and a 41st distinct
        // comment pushes out the oldest.
        synchronized(pendingLock) {
            if (pendingDanmu.contains(text)) return
            if (pendingDanmu.size >= 40) pendingDanmu.removeFirst()
            pendingDanmu.addLast(text)
        }
    }

    /** 加入待回复队列：同句只排一份，最多 40 条，满了丢最旧的 */
    private fun enqueueReply(text: String) {
        synchronized(pendingLock) {
            if (pendingReply.contains(text)) return
            if (pendingReply.size >= 40) pendingReply.removeFirst()
            pendingReply.addLast(text)
        }
    }

    /**
     * FIFO, so the oldest waiting comment is answered first.
     */
    private fun dequeueReply(): String? = synchronized(pendingLock) {
        if (pendingReply.isNotEmpty()) pendingReply.removeFirst() else null
    }

    /** 待回复队列有没有人等 */
    private fun hasPendingReply() = synchronized(pendingLock) { pendingReply.isNotEmpty() }

    /**
     * 待回复队列的消费：冷却够了就取一条；本场稿命中就用写好的稿子直接接，
     * 否则交给助播接话。urgent=用更短的间隔。
     */
    private fun consumePendingReplyIfIdle(now: Long, urgent: Boolean = false): Boolean {
        // Example: in urgent mode the gap is 3 s, so a call 2.5 s after the last reply returns
        // false. The entry is removed and lastCommentAt moved before the empty check, so an empty
        // item still uses up the cooldown. A scene QA hit is queued as an urgent program step;
        // anything else goes to speakFor as a comment with the cleaned nickname.
        val gap = if (urgent) REPLY_URGENT_GAP_MS else REPLY_COOLDOWN_MS
        if (!hasPendingReply() || now - lastCommentAt <= gap) return false
        var raw = dequeueReply() ?: return false
        lastCommentAt = now
        // 队列项拆出昵称和原话
        val (n1, q1) = DanmuFilter.split(raw)
        val asker = if (n1.isNotEmpty() && prefs.readName) cleanAsker(n1) else ""
        // The content part replaces raw only when both a name and content were found; otherwise
        // the whole text is answered.
        if (n1.isNotEmpty() && q1.isNotEmpty()) raw = q1
        if (raw.isEmpty()) return false
        val hit = if (cfg.getSceneReady()) matchQa(raw) else null
        if (hit != null) {
            Logs.sys("待回复队列命中本场问答：${raw.take(14)} → 用稿子直接答${if (asker.isNotEmpty()) "（点名 $asker）" else ""}")
            insertUrgent(Step("qa", qaLine(asker, raw, hit)))
            return true
        }
        Logs.sys("消费待回复队列弹幕：${raw.take(20)} → 助播接话回复${if (asker.isNotEmpty()) "（点名 $asker）" else ""}")
        speakFor("comment", raw, "qa", asker)
        return true
    }

    /**
     * 句末穿插：依次尝试待回复队列、点名欢迎、报时。
     * 返回 true=本次句末已被消费。
     */
    internal fun sentenceEndInterleave(now: Long): Boolean {
        // Tries, in order, waiting replies (3 s gap), a named welcome (30 s cooldown) and a time
        // announcement (180 s gap); the first that fires uses up this sentence end. Nothing is
        // inserted while paused, when auto start is off, or while the host is talking.
        if (!running || paused || !cfg.autoStart) return false
        if (hostTalking) return false  // 主播在说话时不插
        if (consumePendingReplyIfIdle(now, urgent = true)) return true
        if (now - lastWelcomeAt > WELCOME_COOLDOWN) {
            pickWelcomeName()?.let {
                lastWelcomeAt = now
                speakWelcome(it)
                Logs.sys("句末立即欢迎：${cleanAsker(it)}")
                return true
            }
        }
        if (now - lastTimeAt >= TIME_GAP_MS) {
            val text = timeLine()
            if (text.isNotBlank()) {
                Logs.sys("句末插播报时：$text")
                // During a chain, the time step is only queued, and lastTimeAt is stamped when
                // chainNext actually plays it; the direct play below stamps it straight away.
                if (chainActive) insertUrgent(Step("time", text))  // 语音链进行中则插队
                else { lastTimeAt = System.currentTimeMillis(); play(text, 0, "time") }
                return true
            }
        }
        return false
    }

    /**
     * Welcomes and arrivals are remembered for 30 minutes, replies for 10 minutes. At most
     * SEEN_MAX of the newest entries in each map are persisted, and WELCOME_POOL is how many of
     * the newest arrivals always enter the welcome draw.
     */
    private val DEDUP_WINDOW_MS: Long = 30 * 60_000L
    private val REPLY_DEDUP_MS: Long = 10 * 60_000L
    private val SEEN_MAX: Int = 200
    private val WELCOME_POOL: Int = 3
    private var spokenSigInMem: String? = null
        /**
         * arrivals keeps raw names, newest first, at most 20, and is read only when picking
         * welcomes.
         */
        private val arrivals = ArrayDeque<String>() // 进场队列，最新在前
    @Volatile private var lastDanmuReplyAt = 0L    // 上次真正跟读弹幕的时刻
    private val welcomed = HashMap<String, Long>()      // 已欢迎，名字(归一化) -> 欢迎时间
    private val arrivalSeen = HashMap<String, Long>()   // 已记录进场，名字(归一化) -> 记录时间
    private val repliedSeen = HashMap<String, Long>()   // 已回过答复，发问人(归一化) -> 回复时间
    /**
     * seenLoaded and spokenLoaded make the persisted maps load once per instance; after that,
     * reads use memory, and each mark writes back to Prefs.
     */
    private var seenLoaded = false
    private var spokenLoaded = false
    /**
     * Runs only in interval mode, when idle and not paused. The interval is clamped to 3..300
     * seconds, so a setting of 1 gives 3000 ms. A scene QA hit is inserted as an urgent program
     * step; otherwise speakFor answers the comment text with the cleaned nickname.
     */
    private fun tickDanmu() {
        if (prefs.danmuMode != "interval") return
        if (!running || paused || tts.isSpeaking || composing.get()) return
        val intervalMs = prefs.danmuIntervalSec.coerceIn(3, 300) * 1000L
        val now = System.currentTimeMillis()
        if (now - lastDanmuReplyAt < intervalMs) return
        val raw = pickPendingDanmu() ?: return
        lastDanmuReplyAt = now
        lastCommentAt = now
        // 弹幕常带“玩家名:内容”，拆开：内容拿去答，玩家名用于读法（可关）。
        val (extractedName, content) = DanmuFilter.split(raw)
        val authorName = if (extractedName.isNotEmpty() && prefs.readName) cleanAsker(extractedName) else ""
        val target = if (extractedName.isNotEmpty() && content.isNotEmpty()) content else raw
        Logs.sys("${intervalMs / 1000}${target.take(18)}${if (authorName.isNotEmpty()) authorName else ""}")
        // 命中本场问答稿就直接用稿子答
        val hit = if (cfg.getSceneReady()) matchQa(target) else null
        if (hit != null) {
            Logs.sys("挑中的弹幕命中本场问答：${target.take(14)} → 用稿子直接答${if (authorName.isNotEmpty()) authorName else ""}")
            insertUrgent(Step("", qaLine(authorName, target, hit)))
            return
        }
        // 没命中：交给 speakFor 按弹幕口播
        speakFor("comment", target, "", authorName)
    }

    /** 间隔模式：从待跟读弹幕里随机抽一条；有提问词时只从命中的里抽 */
    private fun pickPendingDanmu(): String? {
        // Without keywords, one comment is drawn at random and the rest are dropped. With
        // keywords, only comments containing one of them (ignoring case) can be drawn; the drawn
        // one is removed and the others stay. When none match, the queue is cut back to its 20
        // newest entries.
        synchronized(pendingLock) {
            if (pendingDanmu.isEmpty()) return null
            val kw = danmuKeywords()
            val pick = if (kw.isEmpty()) {
                // 没提问词：直接随机抽一条再清
                val list = pendingDanmu.toList()
                val c = list[rnd.nextInt(list.size)]
                pendingDanmu.clear()
                c
            } else {
                // 有提问词：从命中的里抽，非问题弹幕不进跟读，但剩下的短期保留等下次
                val candidates = pendingDanmu.filter { d -> kw.any { d.contains(it, ignoreCase = true) } }
                if (candidates.isEmpty()) {
                    while (pendingDanmu.size > 20) pendingDanmu.removeFirst() // 防堆积，只留 20 条
                    return null
                }
                val c = candidates[rnd.nextInt(candidates.size)]
                pendingDanmu.remove(c)
                return c  // 只删选中的，非问题的留着等下次
            }
            return pick
        }
    }


    /** 懒加载已记录名单：首次用到时才从 prefs 读 */
    private fun ensureSeenLoaded() {
        // Loads the three dedup maps from Prefs once, dropping entries already outside their
        // windows.
        if (seenLoaded) return
        seenLoaded = true
        val now = System.currentTimeMillis()
        parseSeen(prefs.repliedSeen, repliedSeen, now, REPLY_DEDUP_MS)
        parseSeen(prefs.welcomedSeen, welcomed, now, DEDUP_WINDOW_MS)
        parseSeen(prefs.arrivalSeenStore, arrivalSeen, now, DEDUP_WINDOW_MS)
    }

    /** 解析 name|timestamp 行，丢弃过期的 */
    private fun parseSeen(store: String, into: HashMap<String, Long>, now: Long, windowMs: Long) {
        // Each line is key|timestamp, split at the last bar. Lines with no key or a bad number are
        // skipped, and timestamps in the future (negative age) are dropped along with expired
        // ones.
        into.clear()
        if (store.isEmpty()) return
        for (line in store.split('\n')) {
            val sep = line.lastIndexOf('|')
            if (sep <= 0) continue
            val key = line.substring(0, sep)
            val ts = line.substring(sep + 1).toLongOrNull() ?: continue
            val age = now - ts
            if (age < windowMs && age >= 0) into[key] = ts
        }
    }

    /**
     * Also prunes the in-memory map, then writes at most 200 of the newest entries, with bars and
     * line breaks in keys replaced so parseSeen can split them again. which selects the store: 0
     * replies, 1 welcomes, 2 arrivals.
     */
    private fun saveSeen(map: HashMap<String, Long>, which: Int, windowMs: Long) {
        val now = System.currentTimeMillis()
        map.entries.removeAll { now - it.value >= windowMs }
        val sb = StringBuilder()
        for (e in map.entries.sortedByDescending { it.value }.take(SEEN_MAX)) {
            val safeKey = e.key.replace('|', '/').replace('\n', ' ').replace('\r', ' ')
            if (safeKey.isEmpty()) continue
            sb.append(safeKey).append('|').append(e.value).append('\n')
        }
        try { when (which) { 0 -> prefs.repliedSeen = sb.toString(); 1 -> prefs.welcomedSeen = sb.toString(); 2 -> prefs.arrivalSeenStore = sb.toString() } } catch (e: Exception) { Logs.err("${e.message}") }
    }

    /**
     * An empty key never counts as seen, and a timestamp later than now counts as not seen.
     */
    private fun seenHit(map: HashMap<String, Long>, key: String, now: Long, windowMs: Long): Boolean {
        if (key.isEmpty()) return false
        val ts = map[key] ?: return false
        val age = now - ts
        return age < windowMs && age >= 0
    }

    /**
     * Every mark rewrites the whole store, so each new arrival or welcome costs one Prefs write.
     */
    private fun markSeen(map: HashMap<String, Long>, key: String, now: Long, which: Int, windowMs: Long) {
        if (key.isEmpty()) return
        map[key] = now
        saveSeen(map, which, windowMs)
    }

    /** 撤销某人的回答去重记录 */
    private fun unmarkReplied(key: String) {
        if (key.isEmpty()) return
        repliedSeen.remove(key)
        saveSeen(repliedSeen, 0, REPLY_DEDUP_MS)
    }

    /** 同步本场已读次数：场景签名变了就清零 */
    private fun syncSpokenCount(c: LiveConfig) {
        val sig = sceneSig(c)
        if (spokenLoaded && spokenSigInMem == sig) return
        synchronized(spokenCount) {
            if (!spokenLoaded || prefs.spokenCountSig != sig) {
                spokenCount.clear()
                if (prefs.spokenCountSig == sig) {
                    for (line in prefs.spokenCountStore.split('\n')) {
                        val sep = line.lastIndexOf('|')
                        if (sep <= 0) continue
                        val name = line.substring(0, sep)
                        val n = line.substring(sep + 1).toIntOrNull() ?: continue
                        if (n > 0 && name.isNotEmpty()) spokenCount[name] = n
                    }
                } else {
                    prefs.spokenCountSig = sig     // 记下新签名，并清空旧场景的计数
                    prefs.spokenCountStore = ""
                }
            }
            spokenSigInMem = sig
            spokenLoaded = true
        }
    }

    /**
     * Writes only positive counts and does nothing before syncSpokenCount has run, so an empty map
     * cannot overwrite stored counts at startup.
     */
    private fun persistSpokenCount() {
        if (!spokenLoaded) return
        try {
            val sb = StringBuilder()
            synchronized(spokenCount) {
                for ((name, n) in spokenCount) if (n > 0) sb.append(name).append('|').append(n).append('\n')
            }
            prefs.spokenCountStore = sb.toString()
        } catch (e: Exception) { Logs.err("${e.message}") }
    }


    /** 记录进场 */
    fun onArrival(name: String) {
        // The dedup key is the cleaned nickname, falling back to the trimmed raw name, while
        // arrivals stores the raw name. A person who re-enters within 30 minutes is neither logged
        // nor queued again.
        if (name.isBlank()) return
        val now = System.currentTimeMillis()
        ensureSeenLoaded()
        val key = cleanAsker(name).ifEmpty { name.trim() }
        synchronized(arrivalSeen) {
            // 清洗后判重：同一人反复进场不重复入队
            if (seenHit(arrivalSeen, key, now, DEDUP_WINDOW_MS)) return
            markSeen(arrivalSeen, key, now, 2, DEDUP_WINDOW_MS)
        }
        synchronized(arrivals) {
            if (!arrivals.contains(name)) { arrivals.addFirst(name); while (arrivals.size > 20) arrivals.removeLast() }
        }
        Logs.sys("$name")
    }

    /**
     * 取一个“还没欢迎过”的玩家名（队首新人池 + 其余里随机抽 2 个）。
     * @return 挑中的玩家名，没有可欢迎的返回 null
     */
    private fun pickWelcomeName(): String? {
        // Draws from the three newest arrivals plus two random older ones, drops anyone welcomed
        // in the last 30 minutes, then picks one at random. Example: with six arrivals the pool
        // has five names; if two of them were welcomed recently, one of the other three is
        // returned.
        val snapshot = synchronized(arrivals) { arrivals.toList() }
        if (snapshot.isEmpty()) return null
        val now = System.currentTimeMillis()
        ensureSeenLoaded()
        val pool = (snapshot.take(WELCOME_POOL) + snapshot.drop(WELCOME_POOL).shuffled().take(2)).distinct()
        // 去重：窗口期内欢迎过的不再抽中
        val candidates = pool.filter { n ->
            val key = cleanAsker(n).ifEmpty { n.trim() }
            !seenHit(welcomed, key, now, DEDUP_WINDOW_MS)
        }
        if (candidates.isEmpty()) return null
        return candidates[rnd.nextInt(candidates.size)]
    }

    /** 口播欢迎某人 */
    private fun speakWelcome(name: String) {
        // If another line holds the compose lock, the welcome is dropped and the name is not
        // marked. Once the lock is held, the person is marked as welcomed before the line plays.
        val cleanName = cleanAsker(name)
        if (!lockCompose()) return
        // 按清洗后的名字记已欢迎，与 pickWelcomeName 的判重一致
        markSeen(welcomed, cleanAsker(name).ifEmpty { name.trim() }, System.currentTimeMillis(), 1, DEDUP_WINDOW_MS)
        val tpl = listOf(
            "$cleanName",
            "$cleanName",
            "$cleanName",
            "$cleanName"
        )
        val msg = tpl[rnd.nextInt(tpl.size)]
        scope.launch { play(msg, 0, "welcome") }
    }


    /** 收到主播语音 / 识别字幕。 */
    fun onHostText(text: String, fromHost: Boolean) {
        // Recognized host text also confirms a human to the gate, and a voice command taken by
        // DouyinAction ends processing. Only the first trigger word found is considered. Inside
        // its cooldown (in seconds, so 30 means 30000 ms) the method returns; outside it, the time
        // is stamped even when speaking is skipped because a line is playing or composing.
        if (text.isBlank()) return
        if (fromHost) Logs.speech(text) else Logs.host(text)
        // 主播亲口说话才算「有人在」
        if (fromHost && gateOn) gate.confirmHuman()

        // 亲口说了抖音指令 → 交给界面服务点抖音控件
        if (fromHost && DouyinAction.fromHost(text)) {
            Logs.sys("语音指令已登记 → 交给界面服务点抖音控件")
            return
        }

        // 关键词触发（主播原话）→ 触发销售话术
        val lower = text.lowercase()
        for (kw in cfg.triggers) {
            if (lower.contains(kw.word.lowercase())) {
                val last = keywordCache[kw.word] ?: 0L
                if (System.currentTimeMillis() - last < kw.cooldown * 1000L) return
                keywordCache[kw.word] = System.currentTimeMillis()
                Logs.sys("命中触发词「${kw.word}」")
                if (!tts.isSpeaking && !composing.get()) {
                    speakFor("keyword", "", "selling")
                }
                break
            }
        }
    }

    /** 手动介入：插话 / 换话题。 */
    fun manual(slot: String) {
        // Any manual slot interrupts the current line first. qa is answered as a comment, idle as
        // silence fill, and every other slot as a keyword trigger.
        if (tts.isSpeaking) tts.stopSpeaking(false) // 手动=打断
        val trigger = when (slot) {
            "qa" -> "comment"
            "idle" -> "silence"
            else -> "keyword"
        }
        // qa 按弹幕回复，idle 按冷场，其余按关键词
        speakFor(trigger, "", slot)
    }

    /**
     * Rotation cursors for pushRound: pointPos, qaPos and interactPos keep counting up and are
     * taken modulo the list size. welcomeIdx remembers the last welcome index so addWelcome can
     * avoid it.
     */
    private var pointPos = 0
    private var qaPos = 0
    private var interactPos = 0
    private var welcomeIdx = -1


    /**
     * Every spoken line passes through here. Not running, or the host talking (except for
     * turn_take), drops the request outright; a line already playing or a compose already running
     * also drops it unless barge is set. After taking the lock, it answers small talk locally,
     * refuses turn_take without fresh host text, and plays the scene program or a library script
     * for silence and opening; otherwise it hands the round to a coroutine together with the
     * current speakEpoch.
     */
    fun speakFor(trigger: String, question: String, slot: String, asker: String = "", barge: Boolean = false) {
        if (!running) { Logs.sys("还没开始助播"); return }
        // 主播正在说话时，除接话外一律让路
        if (hostBlocks() && trigger != "turn_take") {
            chainActive = false
            Logs.sys("主播正在说话，这次「${triggerCn(trigger)}」先让路")
            return
        }
        // 上一句还在播：不插话就丢弃这次，插话则打断它
        if (tts.isSpeaking) {
            if (!barge) {
                if (trigger == "comment") Logs.sys("正准备回复弹幕，但上一句还没播完，先放弃这条")
                return
            }
            chainActive = false
            tts.stopSpeaking(false)
            lastSpeakAt = System.currentTimeMillis()
            Logs.sys("插话：打断当前播报，让话头给这条触发（${triggerCn(trigger)}）")
        }
        // 已有一句在出稿：不插话就丢弃这次，插话则抢过出稿锁
        if (!lockCompose()) {
            if (!barge) {
                if (trigger == "comment") Logs.sys("正准备回复弹幕，但上一句还在出稿，先放弃这条")
                return
            }
            // With barge set, the lock is forced open and taken again; the second attempt fails
            // only if another thread grabbed the lock in between.
            composing.set(false)
            if (!lockCompose()) {
                if (trigger == "comment") Logs.sys("出稿锁冲突，放弃这条弹幕回复")
                return
            }
        }
        // 寒暄类弹幕直接本地回复
        if (trigger == "comment" && isChitChat(question)) {
            val line = chitChatLine(asker)
            Logs.sys("弹幕寒暄本地回复（${question.take(12)}）：$line")
            play(line, 0, trigger)
            return
        }

        // fresh is the recent host text: the turn-take window for turn_take, and cfg.ctxSeconds of
        // context otherwise.
        val fresh =
            if (trigger == "turn_take") Logs.turnTakeText(12)
            else Logs.recentHostText(cfg.ctxSeconds)
        // turn_take 但最近无主播原话 → 不接
        if (trigger == "turn_take" && fresh.isBlank()) {
            composing.set(false)
            chainActive = false
            Logs.sys("没听清主播刚说什么，这一轮不接话（不拿旧稿顶上）")
            return
        }
        if (trigger == "turn_take" && fresh.isNotBlank()) {
            Logs.sys("接话：顺着主播刚才说的接 ——「${fresh.take(14)}」")
        }

        // 冷场/开场：场景就绪按本场话术连播，否则先轮播本地话术库
        if (trigger == "silence" || trigger == "opening") {
            // With a ready scene, opening restarts the program from its first step, and silence
            // continues where it stopped; chainNext then plays step by step for as long as
            // chainActive stays true.
            if (cfg.getSceneReady()) {
                if (trigger == "opening") resetProgram()
                chainActive = true
                Logs.sys("按本场话术连播（第 ${programPos + 1} 步：${stepName(programPos)}）")
                chainNext()
                return
            }
            if (cfg.scripts.isNotEmpty()) {
                // 开场优先取开场类话术
                val line = localScript(if (trigger == "opening") "opening" else null)
                if (line.isNotEmpty()) {
                    Logs.sys("轮播本厂话术库（${line.length}字）")
                    play(line, 0, trigger)
                    return
                }
            }
            // 没有可用的本地话术时交给模型出稿
        }

        val mine = recentTexts()
        // turn_take 用接话稿，其它用最近主播原话
        val isTurnTake = trigger == "turn_take"
        // The epoch is captured before launching. bargeIn increments speakEpoch, so a round that
        // finishes after a barge-in can tell it is stale, as playFallback checks.
        val epoch = speakEpoch
        scope.launch {
            speakRound(isTurnTake, trigger, fresh, question = question, mine = mine, askerName = asker, epoch = epoch)
        }
        return
    }

    /**
     * 模型没给出可用话术时改播话术库；话术库也为空则这轮不说。
     */
    internal fun playFallback(reason: String, epoch: Int = speakEpoch) {
        // 过时的请求直接丢弃，只解开出稿锁
        if (epoch != speakEpoch) { composing.set(false); return }
        // A stale epoch only releases the lock. With no library line, the lock is released and
        // lastSpeakAt stamped, so the silence rule waits a full minimum interval before trying
        // again; otherwise the library line is played as silence fill.
        val fallback = localScript()
        if (fallback.isEmpty()) {
            Logs.sys("没有可用话术（${reason}，话术库为空），这轮不说")
            composing.set(false)
            lastSpeakAt = System.currentTimeMillis()
            return
        }
        Logs.sys("模型没给出可用话术（${reason}），改播话术库")
        play(fallback, 0, "silence", "话术库")
    }

    /**
     * Takes an index rather than a step; an index outside the program or an unknown kind gives a
     * dash.
     */
    private fun stepName(pos: Int): String = when (program.getOrNull(pos)?.kind) {
        "qa" -> "弹幕回复"
        "open" -> "开场"
        "time" -> "报时"
        "guide" -> "引导"
        "point" -> "优点讲解"
        "interact" -> "互动"
        "welcome" -> "欢迎进场"
        else -> "-"
    }

    /**
     * Resets the program and the rotation cursors only; spoken counts and batches survive, so
     * replayed lines still get fresh wording.
     */
    private fun resetProgram() {
        program.clear()
        programPos = 0
        pointPos = 0
        qaPos = 0
        interactPos = 0
        welcomeIdx = -1
    }

    /**
     * The number of steps not yet played.
     */
    private val programLeft get() = program.size - programPos

    /**
     * Tops up to at least eight unplayed steps, with the guard capping this at 12 rounds per call.
     * rewriteAhead then prepares new wording for upcoming lines that have already been spoken.
     */
    private fun ensureProgram() {
        var guard = 0
        while (programLeft < 8 && guard++ < 12) pushRound(first = program.isEmpty() && programPos == 0)
        rewriteAhead()
    }

    /**
     * 给还没播到、已说过的词条提前换说法：说够 rewriteEveryN 遍就批量改写，
     * 否则先找同义版本，找不到再请模型改写。
     */
    private fun rewriteAhead() {
        // Skipped when lineEvo is on. Only upcoming non-time steps that have been spoken before
        // and have no text yet are handled. From rewriteEveryN spoken rounds on, a batch is
        // requested (everyN 3 and seen 7 ask for batch 2). Otherwise a scene variant is used, and
        // failing that, a remote rewrite runs in the background with the rewriting flag set so it
        // is not requested twice.
        if (!running) return
        if (cfg.lineEvo) return
        val size = program.size
        for (idx in programPos until size) {
            val step = program[idx]
            if (step.kind == "time") continue
            if (step.final.isNotEmpty() || step.rewriting) continue
            val seen = synchronized(spokenCount) { spokenCount[normText(step.raw)] ?: 0 }
            if (seen <= 0) continue
            val everyN = cfg.rewriteEveryN
            if (everyN > 0 && seen >= everyN) {
                ensureBatch(step.raw, seen / everyN, everyN)
            } else {
                val variant = variantOf(step.raw, seen)
                if (variant.isNotEmpty()) {
                    step.final = variant
                    Logs.sys("换同义版本(${step.kind})：${variant.take(18)}…")
                } else {
                    step.rewriting = true
                    val src = step.raw
                    val recent = recentTexts()
                    scope.launch {
                        var line = try {
                            Api.rewrite(prefs.baseUrl, prefs.token, src, sessionId, recent, "")
                        } catch (e: Exception) {
                            Logs.err("换说法失败：${e.message}")
                            ""
                        }
                        // 改写为空、没变或过长时改用本地改写
                        if (line.isBlank() || normText(line) == normText(src) || line.length > src.length * 2 + 20) {
                            line = reword(src)
                        }
                        // The captured index is compared with the current position, so text that
                        // arrives after the chain has moved past that index is not written.
                        if (idx >= programPos) step.final = line
                        step.rewriting = false
                        Logs.sys("换说法(${step.kind})：" + if (line == src) "原句" else "${line.take(18)}…")
                    }
                }
            }
        }
    }

    /**
     * 排一轮程序。首轮：开场、全部卖点、互动、欢迎、引导；之后每轮：欢迎、卖点、互动、（再欢迎）、问答。
     * 每轮末尾报时。
     */
    private fun pushRound(first: Boolean) {
        // The first round plays the opening, every point in order, one interaction, one welcome
        // and the guide. Later rounds take one point and one interaction in rotation, one or two
        // welcomes and one QA. pointPos is set to the list size after the first round, so later
        // rounds resume at index size % size, which is 0.
        if (first) {
            if (cfg.sceneOpen.isNotEmpty()) program.add(Step("open", cfg.sceneOpen))
            cfg.scenePoints.forEachIndexed { i, point -> program.add(Step("point", point, i)) }
            pointPos = cfg.scenePoints.size
            addInteract()
            addWelcome()
            if (cfg.sceneGuide.isNotEmpty()) program.add(Step("guide", cfg.sceneGuide))
        } else {
            addWelcome()
            addPoint()
            addInteract()
            if (cfg.sceneWelcomes.size >= 2) addWelcome()
            addQa()
        }
        // Every round ends with a time step whose text is worked out only when it plays; chainNext
        // skips it if less than 180 s have passed since the last announcement.
        program.add(Step("time", ""))
        // 已播过的部分太长时裁掉
        if (programPos > 120) {
            val rest = program.subList(programPos, program.size).toMutableList()
            program.clear()
            program.addAll(rest)
            programPos = 0
        }
    }

    private fun addWelcome() {
        val welcomes = cfg.sceneWelcomes
        if (welcomes.isEmpty()) return
        // 多条时随机挑一条，避开上一条
        val idx = if (welcomes.size > 1) {
            var n = rnd.nextInt(welcomes.size - 1)
            if (n >= welcomeIdx) n++
            n
        } else 0
        welcomeIdx = idx
        program.add(Step("welcome", welcomes[idx]))
    }

    private fun addPoint() {
        val points = cfg.scenePoints
        if (points.isEmpty()) return
        // Example: three points and pointPos 7 give index 1.
        val i = pointPos % points.size
        program.add(Step("point", points[i], i))
        pointPos++
    }

    private fun addInteract() {
        val interacts = cfg.sceneInteract
        if (interacts.isEmpty()) return
        program.add(Step("interact", interacts[interactPos % interacts.size]))
        interactPos++
    }

    /**
     * A fitting live question is answered first. Otherwise the next written pair is used, with
     * trailing punctuation stripped from its question and the text shaped as 有家人问，question。answer.
     */
    private fun addQa() {
        val qa = cfg.sceneQa
        if (qa.isEmpty()) return
        // 有真人提问优先回答
        val live = pickLiveAsk()
        if (live != null) {
            program.add(Step("qa", live))
            return
        }
        val (q, a) = qa[qaPos % qa.size]
        qaPos++
        val ask = q.trim().trimEnd('？', '?', '。', '！', '!', '，', ',')
        program.add(Step("qa", if (ask.isNotEmpty()) "有家人问，$ask。$a" else a))
    }


    /**
     * The scene slot of the program line now playing when lineEvo is on, and -1 otherwise; play
     * clears it for lines that do not come from the program.
     */
    @Volatile internal var speakingSlot = 0
    private val TIME_FRESH_MS = 0L                  // time格算出多久还算"准"，否则念到它时现算
    private var lastTimeLine = 0                    // 时间句上一句用的模板，避免连续重复
    private var warmDone = false                    // 开播预热只跑一次

    // 已念过几轮（按原话归一化计数）。持久化，重启不丢。
    private val spokenCount = HashMap<String, Int>()

    // 预合成好的音频：文字 → 文件
    internal val prefetched = PrefetchCache()
    // 排队合成：只攒，不阻塞口播；后台一份一份合成。
    // 只起一个 worker 顺着串行吃队列。
    private val prefetchQueue = LinkedList<String>()
    /**
     * Texts currently being synthesized. This set is guarded by the prefetchQueue lock and lets
     * awaitPrefetch wait for them.
     */
    private val prefetchInflight = HashSet<String>()
    /**
     * Ensures that at most one worker coroutine drains the prefetch queue.
     */
    private val prefetchWorking = AtomicBoolean(false)

    /**
     * 把一个槽位的文字准备好：
     *   - time 格：为空或过期才重新算时间句，
     *   - 话语格：还没有文字时按已念过的轮数选一句（见 pickText）。
     *   - 第一次用到这格时给原话的轮数+1，并记下这是第几轮。
     */
    private fun materialize(s: Step): String {
        // Time steps are rebuilt when empty or older than TIME_FRESH_MS; other steps choose their
        // wording once through pickText and keep it. The first call for a step with source text
        // raises that text's spoken count and stores the round number. prefetchAhead and warmAhead
        // also call this for upcoming steps, so the count rises when a step is first prepared.
        if (s.kind == "time") {
            val now = System.currentTimeMillis()
            if (s.final.isEmpty() || now - s.bornAt > TIME_FRESH_MS) {
                s.final = timeLine()
                s.bornAt = now
            }
        } else if (s.final.isEmpty()) {
            val seen = synchronized(spokenCount) { spokenCount[normText(s.raw)] ?: 0 }
            s.final = pickText(s.raw, seen)
        }
        // 这一轮算用过了（占位格 raw 为空，不计）
        if (!s.counted && s.raw.isNotBlank()) {
            s.counted = true
            val key = normText(s.raw)
            synchronized(spokenCount) {
                val n = (spokenCount[key] ?: 0) + 1
                spokenCount[key] = n
                s.roundNo = n
            }
            persistSpokenCount()
        }
        return s.final
    }

    /** 本轮该念的话：找这格固定场景对应的替换表，够用就轮着用；没有返回空。 */
    private fun variantOf(raw: String, seen: Int): String {
        // Finds the variant list whose first entry matches the line and cycles through the rest by
        // rounds already spoken. Example: with [original, A, B], seen 1 gives A, 2 gives B and 3
        // gives A again.
        if (seen <= 0) return ""
        val map = cfg.sceneVariants
        if (map.isEmpty()) return ""
        val key = normText(raw)
        for (list in map) {
            if (list.size >= 2 && normText(list[0]) == key) {
                // 第1条是原话，从第2条起轮着用
                val m = list.size - 1
                return list[1 + (seen - 1) % m]
            }
        }
        return ""
    }

    /**
     * 选这一轮该念的词：
     *   - lineEvo 开：直接念原话。
     *   - 念够 n 次（rewriteEveryN）后按批取：从后台攒好的批里取，批还没好就现场改写一句兜底。
     *   - 其余：取固定场景的替换表，没有就现场改写一句。
     */
    private fun pickText(raw: String, seen: Int): String {
        // Below n rounds, a scene variant or reword is used. Example: with rewriteEveryN 3 and
        // seen 5, the line uses batch 1, entry 2; an entry missing from a short or unfinished
        // batch falls back to reword.
        if (cfg.lineEvo) return raw
        val n = cfg.rewriteEveryN
        if (n <= 0 || seen < n) return variantOf(raw, seen).ifEmpty { reword(raw) }
        val batch = seen / n                  // 第几批（0起）
        ensureBatch(raw, batch, n)            // 没表就后台生成
        val text = batchText(raw, batch, seen % n)
        return text.ifEmpty { reword(raw) }   // 表没就现算一条兜底
    }

    /** 第 k 批（0起）的第 i 句（0起），没有返回空——上层现场改写兜底。 */
    private fun batchText(raw: String, gen: Int, pos: Int): String {
        val key = normText(raw)
        synchronized(batchPool) {
            val gens = batchPool[key] ?: return ""
            val list = gens[gen] ?: return ""
            return list.getOrElse(pos) { "" }
        }
    }

    /** 后台攒第 gen 批（最多 n 句）。一批只攒一次。 */
    private fun ensureBatch(raw: String, gen: Int, n: Int) {
        // The two checks under batchLoading make each generation start once, and the request loop
        // stops at the first error but keeps what it has collected. Finished generations are
        // stored even when empty so they are not requested again, and generations older than the
        // previous one are dropped: storing generation 4 removes 0, 1 and 2.
        val key = normText(raw)
        if (key.isEmpty() || n <= 0) return
        synchronized(batchLoading) {
            val existed = batchPool[key]
            if (existed != null && existed.containsKey(gen)) return      // 这批已攒好
            val flying = batchLoading.getOrPut(key) { HashSet() }
            if (!flying.add(gen)) return                  // 这批正在攒
        }
        scope.launch {
            val result = ArrayList<String>()
            // avoid starts with recently spoken lines, and each accepted rewrite is put in front
            // of it, so later requests in the batch are steered away from earlier results.
            val avoid = ArrayList(recentTexts())
            for (i in 0 until n) {
                val t = try { Api.rewrite(prefs.baseUrl, prefs.token, raw, sessionId, avoid, "llm") }
                    catch (e: Exception) { Logs.err("新一批话术生成失败：" + e.message); break }
                // 合格才收：跟原句不同、不太长、不和已收的重复
                if (t.isNotBlank() && normText(t) != normText(raw) && t.length <= raw.length * 2 + 20
                    && result.none { normText(it) == normText(t) }) {
                    result.add(t); avoid.add(0, t)
                }
            }
            synchronized(batchLoading) {
                // 攒到的不管多少都上表（空 list 也留存，这批不再重攒）
                synchronized(batchPool) {
                    val gens = batchPool.getOrPut(key) { HashMap() }
                    gens[gen] = result
                    // 只留这批和上一批
                    gens.keys.filter { it < gen - 1 }.forEach { gens.remove(it) }
                }
                if (result.isEmpty()) {
                    Logs.sys("第${gen + 1}批话术没生成出来，先用本地说法顶着：" + raw.take(14) + "…")
                } else {
                    Logs.sys("第${gen + 1}批话术备好（${result.size}句）：" + raw.take(14) + "…")
                }
                batchLoading[key]?.remove(gen)
            }
        }
    }

    /** 时间句：四种说法随机取，不和上一句用同一种。 */
    private fun timeLine(): String {
        // Minutes under 10 are spoken with 零, so 9:05 becomes 9 点零5 分, and minute 0 becomes 整. If
        // the random template equals the previous one, the next template is used instead.
        val now = Calendar.getInstance()
        val hour = now.get(Calendar.HOUR_OF_DAY)
        val minute = now.get(Calendar.MINUTE)
        val mm = if (minute == 0) "整" else if (minute < 10) "零$minute" else minute.toString()
        val hm = "$hour 点$mm 分"
        val lines = arrayOf(
            "给大家报个时间，这会儿 $hm。",
            "时间来到 $hm，还在看的家人跟上。",
            "这会儿 $hm 了，喜欢别犹豫，直接拍。",
            "现在 $hm，刚刷到的家人先听我讲两句。")
        var idx = rnd.nextInt(4)
        if (idx == lastTimeLine) {
            idx = (idx + 1) % 4
        }
        lastTimeLine = idx
        return lines[idx]
    }

    /**
     * 按剧本节拍播下一个槽位。遇「主播正在说话」就停下。
     */
    internal fun chainNext() {
        // Expects the caller to hold the compose lock, and releases it on every exit that does not
        // reach play. It advances past steps until one yields text, skipping blank results and
        // time steps within 180 s of the last announcement; when the program runs out, the chain
        // ends.
        if (!running || !chainActive) { chainActive = false; composing.set(false); return }
        if (hostBlocks()) {
            // 主播在说话——连播先停
            chainActive = false; composing.set(false)
            Logs.sys("主播正在说话，连播先停下")
            return
        }
        ensureProgram()
        var text = ""; var slot = -1
        while (programPos < program.size) {
            val s = program[programPos]; programPos++
            if (s.kind == "time" && System.currentTimeMillis() - lastTimeAt < TIME_GAP_MS) continue
            text = materialize(s)
            if (text.isNotBlank()) { slot = s.slot; if (s.kind == "time") lastTimeAt = System.currentTimeMillis(); break }
        }
        if (text.isBlank()) { chainActive = false; composing.set(false); return }
        // lineEvo 开时记下正在播的槽位
        speakingSlot = if (cfg.lineEvo) slot else -1
        prefetchAhead()                                // 排队合成后面几句
        val ptag = stepName(programPos - 1)            // 已 +1，减回来才是这句
        Logs.sys("本场话术：" + ptag + " · " + text)
        play(text, 0, "silence", ptag, true)
    }

    private fun prefetchAhead() {
        // Returns at once in device TTS mode. The first call schedules a one-time warm-up 1.5 s
        // later. While the cloud bypass is active, the limit of 1 queues nothing; otherwise up to
        // two upcoming non-time steps are queued.
        if (cfg.ttsMode == "device") return          // 不过服务器，排队合成也无从谈起
        val busy = System.currentTimeMillis() < ttsSkipServerUntil
        // 开播第一次排队前，单起一轮预热（只一次）。
        if (!warmDone && !busy) {
            warmDone = true
            main.postDelayed({
                try {
                    if (running) warmAhead()
                } catch (e: Exception) {
                    Logs.err("开播预热失败：" + (e.message ?: e.javaClass.simpleName))
                }
            }, 1500L)
        }
        // 云端合成暂停期间不排队，否则排紧跟的后两格（时间格除外）。
        val limit = if (busy) 1 else 3
        for (d in 1 until limit) {
            val idx = programPos + d
            if (idx >= program.size) break
            if (program[idx].kind == "time") continue
            val t = materialize(program[idx])
            if (t.isNotBlank()) schedulePrefetch(t)
        }
    }

    /** 开播预热：把接下来最多 12 格（时间格除外）排进合成队列。只调一次。 */
    private fun warmAhead() {
        // Queues up to 12 upcoming non-time steps after the current position and logs how many
        // went in.
        var n = 0
        for (i in (programPos + 1) until minOf(program.size, programPos + 1 + 12)) {
            if (program[i].kind == "time") continue
            val t = materialize(program[i]); if (t.isNotBlank()) { schedulePrefetch(t); n++ }
        }
        if (n > 0) Logs.sys("开播预热：已排队 $n 句云端音频，边播边烤（不再等念到才合成）")
    }

    /** 排队预合成：后台慢慢合，不卡播。 */
    private fun schedulePrefetch(t: String) {
        // Skips texts that are already cached, queued or being synthesized; the queue holds at
        // most 12 texts and drops the oldest to make room.
        synchronized(prefetched) {
            if (prefetched.containsKey(t)) return
        }
        synchronized(prefetchQueue) {
            if (prefetchQueue.contains(t) || prefetchInflight.contains(t)) return
            // 队列最多 12 句，满了丢最早的
            while (prefetchQueue.size >= 12) prefetchQueue.removeFirst()
            prefetchQueue.addLast(t)
        }
        ensurePrefetchWorker()
    }

    private fun ensurePrefetchWorker() {
        // Only one worker runs, thanks to the compare-and-set. It takes texts in order, skips any
        // cached in the meantime, marks each as in flight while synthesizing, and stores the files
        // that succeed. On exit, whether normal or by exception, it clears the flag and restarts
        // itself if texts were queued after the loop last found the queue empty.
        if (!prefetchWorking.compareAndSet(false, true)) return
        scope.launch {
            try {
                while (true) {
                    val t = synchronized(prefetchQueue) { prefetchQueue.removeFirstOrNull() } ?: break
                    if (synchronized(prefetched) { prefetched.containsKey(t) }) continue
                    synchronized(prefetchQueue) { prefetchInflight.add(t) }
                    try {
                        val f = fetchTts(t, forPrefetch = true)
                        if (f != null) synchronized(prefetched) { prefetched[t] = f }
                    } finally {
                        synchronized(prefetchQueue) { prefetchInflight.remove(t) }
                    }
                }
            } catch (e: Exception) {
                // 出错也要复位，队列里还有就重起一个 worker
                prefetchWorking.set(false)
                if (synchronized(prefetchQueue) { prefetchQueue.isNotEmpty() }) ensurePrefetchWorker()
                return@launch
            } catch (e: Throwable) {
                prefetchWorking.set(false)
                if (synchronized(prefetchQueue) { prefetchQueue.isNotEmpty() }) ensurePrefetchWorker()
                throw e
            }
            prefetchWorking.set(false)
            if (synchronized(prefetchQueue) { prefetchQueue.isNotEmpty() }) ensurePrefetchWorker()
        }
    }

    /** 静音时不出声播报，只记日志 */
    @Volatile var muted: Boolean = false
        set(v) {
            // Turning mute on during SPEAK stops the current line at once; while muted, play logs
            // lines instead of speaking them.
            field = v
            if (v && state == State.SPEAK) tts.stopSpeaking(true) // 开静音→马上打住现有播报
        }

    @Volatile private var state: State = State.IDLE

    // 当前正在播的话
    @Volatile private var nowTag: String = ""

    // 本句播报期间的打断检测状态
    @Volatile internal var speakBase = -200f
    /**
     * envDb smooths the frame level (80% old, 20% new). speakBase starts from it and adapts only
     * on frames that are not barge candidates, so a host's sustained voice does not lift the
     * baseline.
     */
    internal var envDb = -200f
    @Volatile internal var speakLoud = 0
    internal var maxRise = -99f
    internal var maxRiseEnv = -99f
    internal var aiPeakDb = -200f
    internal var aiPeakReady = false
    internal var overAiFrames = 0
    internal var sustainFrames = 0
    internal var aiPeakLowFrames = 0
    internal var badgeTalkFrames = 0
    internal var maxOverAi = -99f
    internal var maxOverAiEnv = -99f
    internal var bargeHits = 0
    /**
     * bargeFrame ignores frames until 220 ms after play has set up the line.
     */
    internal var speakGuardUntil = 0L
    internal var speakStartAt = 0L
    internal var bargeCooldownUntil = 0L
    /**
     * Set only without line out; until it passes, onFrame does not treat the speaker's own tail as
     * host speech.
     */
    internal var selfTailUntil = 0L
    internal var lastSpeakAt = 0L

    // 云端合成失败计数与临时旁路
    private var ttsFailStreak = 0
    /**
     * The end of the cloud bypass; while now is before it, play uses device speech and
     * prefetchAhead queues nothing.
     */
    @Volatile private var ttsSkipServerUntil = 0L

    // 最近播过的话（防重、防语义重复）
    private val recentSpoken = ArrayDeque<String>()

    // 最近 AI 自己说过的话（用于“回音/误识别”过滤：真人麦进来的一段若只是 AI 自己在说就弃）
    // 记“规范文本+播放起点+预计结束”，播完后再留 5 秒尾巴。
    private val aiSaid = ArrayDeque<Triple<String, Long, Long>>()
    /**
     * Texts under 3 normalized characters are never echo. Otherwise, a text counts as echo if it
     * arrived while one of the last eight AI lines was playing (from 1 s before its start to 5 s
     * after its end) and either is contained in that line, shares at least 62% of its bigrams, or,
     * for 8 or more characters, shares a run of 8 characters with it.
     */
    private fun looksLikeSelfEcho(text: String): Boolean {
        val key = normText(text)
        if (key.length < 3) return false
        val now = System.currentTimeMillis()
        val snapshot = synchronized(aiSaid) { aiSaid.toList() }
        return snapshot.any { (spoken, start, end) ->
            now in (start - 1000L)..(end + 5000L) && when {
                spoken.length >= key.length && spoken.contains(key) -> true
                bigramOverlap(spoken, key) >= 0.62f -> true
                key.length >= 8 && longestCommonRun(spoken, key) >= 8 -> true
                else -> false
            }
        }
    }
    /**
     * Finds the longest common substring by dynamic programming, swapping two rows after each
     * character. Example: abcde and xbcdy give 3, for bcd.
     */
    private fun longestCommonRun(a: String, b: String): Int {
        if (a.isEmpty() || b.isEmpty()) return 0
        var previous = IntArray(b.length + 1)
        var current = IntArray(b.length + 1)
        var best = 0
        for (index in 1..a.length) {
            val character = a[index - 1]
            for (other in 1..b.length) {
                current[other] = if (character == b[other - 1]) previous[other - 1] + 1 else 0
                if (current[other] > best) best = current[other]
            }
            previous.fill(0)
            val swap = previous; previous = current; current = swap
        }
        return best
    }
    /**
     * The fraction of the shorter text's bigrams (counted per position) found in the longer text's
     * bigram set. Example: 多少钱 against 这个多少钱 gives 2 / 2 = 1.0.
     */
    private fun bigramOverlap(a0: String, b0: String): Float {
        val small = if (a0.length <= b0.length) a0 else b0
        val big = if (a0.length <= b0.length) b0 else a0
        if (small.length < 2) return 0f
        val grams = HashSet<String>(big.length * 2)
        for (index in 0 until big.length - 1) grams.add(big.substring(index, index + 2))
        var hit = 0
        for (index in 0 until small.length - 1) if (small.substring(index, index + 2) in grams) hit++
        return hit.toFloat() / (small.length - 1)
    }
    // 含占位符或下播的话术不播。
    private fun isJunkLine(t: String): Boolean =
        t.contains("（真实时间）") || t.contains("(真实时间)") || t.contains("（当前时间）") || t.contains("下播")

    /**
     * Distinct bigrams in insertion order; empty for fewer than two characters.
     */
    private fun bigrams(normText: String): Set<String> {
        if (normText.length < 2) return emptySet()
        val grams = LinkedHashSet<String>()
        for (i in 0 until normText.length - 1) grams.add(normText.substring(i, i + 2))
        return grams
    }

    /** 是否与最近播过的语义重复（同句/互相包含/前 12 字相同/二元组重合 即判重）。 */
    internal fun tooSimilar(t: String): Boolean {
        // Compares against the last 12 spoken lines, and texts under four normalized characters
        // never match. A line counts as a repeat on equal text, containment when both have at
        // least 8 characters, the same first 10 to 12 characters, or distinct bigrams shared at
        // 55% of the smaller set.
        val key = normText(t)
        if (key.length < 4) return false
        val snapshot = synchronized(recentSpoken) { recentSpoken.toList() }
        val grams = bigrams(key)
        for (old in snapshot) {
            if (old == key) return true
            if (key.length >= 8 && old.length >= 8 && (key.contains(old) || old.contains(key))) return true
            val head = minOf(12, minOf(key.length, old.length))
            if (head >= 10 && key.substring(0, head) == old.substring(0, head)) return true
            val oldGrams = bigrams(old)
            if (grams.isNotEmpty() && oldGrams.isNotEmpty()) {
                val common = grams.count { it in oldGrams }
                val base = minOf(grams.size, oldGrams.size)
                if (base > 0 && common.toDouble() / base >= 0.55) return true
            }
        }
        return false
    }

    /** 记入最近播过的话（判重用），最多留 12 条。 */
    private fun rememberSpoken(t: String) {
        // Moves the line to the front when it is already present, so the list stays unique and
        // newest first, capped at 12.
        val key = normText(t)
        if (key.isEmpty()) return
        synchronized(recentSpoken) {
            recentSpoken.remove(key)
            recentSpoken.addFirst(key)
            while (recentSpoken.size > 12) recentSpoken.removeLast()
        }
    }

    /**
     * The body runs on the main Handler. It drops the line if the host is talking, records it for
     * similarity checks, and skips placeholder or sign-off lines and muted output, releasing the
     * lock in each case. It then resets the per-line barge state, announces SPEAK, arms a
     * 12-second watchdog, and synthesizes in the cloud or speaks on the device. A call that does
     * not come from the program clears speakingSlot.
     */
    internal fun play(
        text: String, scriptId: Int, trigger: String,
        kindOverride: String = "", fromProgramPlay: Boolean = false) {
        if (!fromProgramPlay) speakingSlot = -1
        main.post {
            if (hostBlocks()) {
                // 主播正在说话：这句不播
                Logs.sys("主播正在说话，这句稿子不念了：" + text.take(14))
                composing.set(false)
                return@post
            }
            // The line is recorded before the junk check, so even a skipped line counts for
            // tooSimilar.
            rememberSpoken(text) // 记入判重队列
            nowText = text
            nowKind = kindOverride.ifBlank { triggerCn(trigger) }
            nowTag = sourceTag(trigger)
            if (isJunkLine(text)) {
                Logs.sys("废话术跳过（含占位符/下播）：" + text.take(20))
                nowText = ""   // 不显示，也别再亮着上一句
                lastSpeakAt = System.currentTimeMillis()
                composing.set(false)
                if (running) setState(State.LISTEN, "监听中")
                return@post
            }
            if (muted) {
                // 静音：不播，只记日志并释放 composing
                Logs.ai("【$nowTag】$text")
                lastSpeakAt = System.currentTimeMillis()
                composing.set(false)
                if (running) setState(State.LISTEN, "静音中，已跳过播报")
                return@post
            }
            // 每句话重置本句的打断检测状态
            speakBase = -200f; envDb = -200f; speakLoud = 0
            maxRise = -99f; maxRiseEnv = -99f; aiPeakDb = -200f; aiPeakReady = false; overAiFrames = 0
            sustainFrames = 0; aiPeakLowFrames = 0; badgeTalkFrames = 0
            maxOverAi = -99f; maxOverAiEnv = -99f; bargeHits = 0
            speakGuardUntil = System.currentTimeMillis() + 220
            speakStartAt = System.currentTimeMillis()
            bargeCooldownUntil = 0
            // 非线路输出时按字数估算回声尾巴
            if (!lineOut) selfTailUntil = System.currentTimeMillis() + text.length * 150L + 800
            setState(State.SPEAK, text.take(24))
            onSpeakText?.invoke(text, nowTag)
            rememberAiSaid(text)   // 回音过滤：记下 AI 自己刚说的整句话
            val queuedAt = System.currentTimeMillis()
            val flightAt = speakStartAt
            // 看门狗：12 秒内还没开始出声就强制收尾，继续下一句
            main.postDelayed({
                if (speakStartAt != flightAt) return@postDelayed // 早已播完换了新句
                if (state != State.SPEAK) return@postDelayed
                if (tts.startedAt >= flightAt) return@postDelayed // 已经出声
                Logs.err("这句 12 秒还没出声（合成卡住 / 播放器没起来）→ 强制收尾，继续下一句")
                try { tts.stopSpeaking(true) } catch (_: Exception) {}
                composing.set(false)
                if (running) setState(State.LISTEN, "监听中")
                if (running && chainActive) {
                    if (lockCompose()) chainNext() // 链式播报继续
                }
            }, 12000)
            // 云端合成；手机语音模式或云端临时旁路时直接用手机语音
            if (cfg.ttsMode != "device" && System.currentTimeMillis() >= ttsSkipServerUntil) {
                playAfterPrefetch(text, flightAt, scriptId, trigger, queuedAt)
            } else {
                tts.speak(text, cfg.maxSpeakMs, listenerOf(text, scriptId, trigger, queuedAt))
            }
        }
    }

    /**
     * 拿一句话的合成音频 File（可播副本），失败重试一次。
     * forPrefetch 为预取：失败不重试。
     */
    internal fun fetchTts(text: String, forPrefetch: Boolean = false): File? {
        // Tries once, and prefetch never retries. A foreground request retries after 300 ms only
        // if the first try took 7 s or less, and a final failure counts toward the bypass. The
        // sleep blocks the calling thread.
        val t0 = System.currentTimeMillis()
        var f = fetchTtsOnce(text, forPrefetch)
        if (f != null) return f
        if (forPrefetch) return null // 预取失败不重试
        if (System.currentTimeMillis() - t0 > 7000) {
            markTtsFail("合成失败且已等太久，不再重试")
            return null
        }
        Logs.sys("云端合成失败，重试一次（宁可晚一点，也不换成手机音色）")
        try { Thread.sleep(300) } catch (_: InterruptedException) {}
        f = fetchTtsOnce(text, false)
        if (f != null) Logs.sys("重试成功，音色保持一致")
        else {
            markTtsFail("合成重试后仍失败")
            return null
        }
        return f
    }

    /** 拉一次合成（先查缓存）；失败返回 null。成功时清零失败计数。 */
    private fun fetchTtsOnce(text: String, forPrefetch: Boolean): File? {
        return try {
            // The cache file name combines the text's hash with the voice cache key. A cached file
            // that fails the header check is deleted and synthesized again.
            val cache = File(ctx.cacheDir, "tts_${Integer.toHexString(text.hashCode())}_${VoicePref.cacheKey()}.mp3")
            if (audioFileOk(cache)) return copyForPlay(cache)
            if (cache.exists()) { cache.delete(); Logs.err("云端音频缓存不是音频格式，已丢弃，重新合成") }
            val userClone = VoicePref.voice.isNotEmpty()
            val bytes = Api.tts(prefs.baseUrl, prefs.token, text, cfg.ttsVoice, sessionId, VoicePref.cloneId, userClone)
            if (bytes == null) {
                if (forPrefetch) {
                    Logs.err("预取没拿到音频（不算失败，不影响当前播出）")
                } else {
                    Logs.err("这次没拿到音频（网络失败或服务端 204）")
                }
                return null
            }
            if (!isAudioBytes(bytes)) {
                Logs.err("云端合成返回的不是音频（${bytes.size} 字节，多半是后端报错页 / 音色未开通）")
                return null
            }
            // A good response resets the failure streak, and a good prefetch also ends the bypass
            // early, so later lines go back to the cloud voice.
            ttsFailStreak = 0
            if (forPrefetch && ttsSkipServerUntil > 0) {
                // 预取拿到音频说明云端已恢复：立即取消旁路
                ttsSkipServerUntil = 0
                Logs.sys("云端语音已恢复，立即切回自己的音色")
            }
            cache.writeBytes(bytes)
            copyForPlay(cache)
        } catch (e: Exception) {
            Logs.err("云端合成失败：${e.message}")
            null
        }
    }

    /** 已知音频文件头签名：WAV / MP3（ID3 或帧同步）。 */
    private fun headByte(bytes: ByteArray, i: Int): Int = bytes[i].toInt() and 0xFF

    /**
     * Needs at least four header bytes and accepts only the three header forms listed below.
     */
    private fun isAudioHead(b: ByteArray, n: Int): Boolean {
        if (n < 4) return false
        // RIFF....
        if (headByte(b, 0) == 0x52 && headByte(b, 1) == 0x49 && headByte(b, 2) == 0x46 && headByte(b, 3) == 0x46) return true
        // ID3
        if (headByte(b, 0) == 0x49 && headByte(b, 1) == 0x44 && headByte(b, 2) == 0x33) return true
        // MP3 帧同步 0xFF 0xEx
        if (headByte(b, 0) == 0xFF && (headByte(b, 1) and 0xE0) == 0xE0) return true
        return false
    }

    /**
     * Responses under 512 bytes are rejected before the header check; audioFileOk likewise needs
     * at least 1024 bytes on disk.
     */
    private fun isAudioBytes(b: ByteArray) = b.size >= 512 && isAudioHead(b, b.size)

    private fun audioFileOk(f: File): Boolean {
        if (!f.exists() || f.length() < 1024) return false
        return try {
            val h = ByteArray(4)
            f.inputStream().use { it.read(h) }
            isAudioHead(h, 4)
        } catch (_: Exception) { false }
    }

    /**
     * Example: the fifth failure in a row opens a 60-second bypass. Further failures inside the
     * window do not extend it, and any success resets the streak.
     */
    private fun markTtsFail(reason: String) {
        ttsFailStreak++
        val now = System.currentTimeMillis()
        if (ttsFailStreak >= 5 && now >= ttsSkipServerUntil) {
            ttsSkipServerUntil = now + 60_000L
            Logs.err("云端语音连续 ${ttsFailStreak} 次不可用（$reason）→ 60 秒内先用手机语音保底，探针烤通立刻切回")
        }
    }

    /** 拷一份播放用副本；拷贝失败返回原文件。 */
    private fun copyForPlay(src: File): File = try {
        // Each play gets its own copy, named with nanoTime, so the player works on a file separate
        // from the cache entry; if copying fails, the cache file itself is returned.
        val dst = File(ctx.cacheDir, "play_${System.nanoTime()}.mp3")
        src.copyTo(dst, overwrite = true)
        dst
    } catch (_: Exception) { src }

    /** 一句播报的播放回调：播完或出错后收尾，回到监听并继续链式播报。 */
    internal fun listenerOf(text: String, scriptId: Int, trigger: String, startedAt: Long): TtsPlayer.Listener =
        SpeakListener(this, trigger, text, startedAt, scriptId)


    /** 当前 TTS 语音代；停播时递增，让旧的播报作废。 */
    @Volatile internal var speakEpoch = 0
    /** 是否挂起了一次接话。 */
    @Volatile internal var pendingTurnTake = false

    // 最近的录音帧
    private val recBuf = ArrayDeque<ShortArray>()
    private val recLock = Any()

    // 当前识别段
    private var segStartAt = 0L

    // 主播开口时打断 AI：作废当前播报链，正在播则立即停播并回到聆听。
    fun bargeIn() {
        // The epoch and the chain are invalidated even when nothing is playing, so a round still
        // being composed is discarded. Only when a line was playing is it stopped, lastSpeakAt
        // stamped and the state moved to LISTEN.
        val wasSpeaking = tts.isSpeaking
        chainActive = false; speakEpoch++; pendingTurnTake = false
        composing.set(false)
        if (!wasSpeaking) return
        tts.stopSpeaking(silent = false)
        lastSpeakAt = System.currentTimeMillis()   // 记下停播时刻
        Logs.host("（主播开口，AI 停止）")
        if (running) setState(State.LISTEN, if (prefs.micYield) "已让路，继续纯播" else "被打断，正在听主播")
    }

    /** 自检：放一段测试音再录回来，算出回采质量分。先测底噪，再放音+录音+分析 */
    fun selfCheck(onResult: (CheckResult) -> Unit) {
        // Starts a temporary capture if none is running and stops it again at the end. In a
        // coroutine it flushes the buffer around a 220 ms wait, measures 250 ms of room noise,
        // plays a 16 kHz chirp, records 400 ms and scores the result. The score is stored for
        // start's check and reported to the server. CHECKING keeps onFrame from segmenting the
        // test sound.
        val needStop = !capture.isRunning
        if (needStop) {
            // 麦克风没在跑：临时起采集供本次测量
            val started = try {
                capture.start({ pcm, rms -> onFrame(pcm, rms) }, rawSource = false)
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
            tts.stopSpeaking(silent = false)
            Logs.sys("自检：先停掉正在播的这句，避免和测试音混在一起")
        }
        scope.launch {
            var progress = "自检未通过"
            // 无论从哪条出口结束，都先更新面板状态，再把结果交回主线程
            var res = CheckResult(0, 0, 0, 0, 0, "自检没有跑起来，请再点一次", "{}")
            // Runs from the finally block, so every exit, including the early return after an
            // exception, restores LISTEN or IDLE and hands a result to the main thread exactly
            // once.
            fun deliver() {
                runCatching {
                    val back = if (running) State.LISTEN else State.IDLE
                    if (res.score >= 60) progress = "自检通过 ${res.score} 分"
                    else if (prefs.debugMode) progress = "自检 ${res.score} 分（调试模式：不拦截开播）"
                    setState(back, progress)
                }
                val result = res
                main.post { onResult(result) }
            }
            try {
                try {
                    clearBuf()
                    Thread.sleep(220)
                    clearBuf()
                    val quietDb = LoopbackCheck.quietDb(collect(250))      // ① 环境底噪
                    clearBuf()
                    val chirp = LoopbackCheck.makeChirp(16000, 25)
                    val played = LoopbackCheck.play(chirp, 16000)          // ② 喇叭放扫频
                    if (!played) Logs.err("自检：放音失败（音频输出被占用），本次结果可能不准")
                    val rec = collect(400)                                 // ③ 录音
                    // 320 zero samples, which is 20 ms at 16 kHz, are placed before the recording
                    // for analysis.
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

    /**
     * Used when the host barges in: it copies the last frames from the 3-second ring buffer into a
     * new segment, so the words spoken before the barge was confirmed still reach recognition.
     * Example: ten 20 ms frames back-date segStartAt by 200 ms. Without force, it is skipped when
     * the mic has neither line out nor echo cancellation.
     */
    private fun seedSegHead(frames: Int = 10, force: Boolean = false) {
        if (segActive) return
        if (!force && !lineOut && !capture.echoCancelOn) return  // 听筒且没开回声消除则跳过
        val recent = synchronized(recLock) {
            if (recBuf.isEmpty()) return
            // 只补最后 N 帧
            recBuf.toList().let { it.subList(maxOf(0, it.size - frames), it.size) }
        }
        if (recent.isEmpty()) return
        synchronized(segLock) { segBuf.clear(); segBuf.addAll(recent) }
        segActive = true
        segMs = recent.size * 20
        segStartAt = System.currentTimeMillis() - segMs   // 开口时刻 = 补进的最旧一帧
        segPeakDb = maxOf(segPeakDb, capture.lastDb)
        Logs.host("抢话成立：把开口前 ${segMs}ms 补进识别段")
    }

    /**
     * The first voiced frame opens a segment and resets its counters; every voiced frame adds 20
     * ms, and a segment that reaches segMaxMs is closed at once.
     */
    private fun feedSeg(pcm: ShortArray, db: Float) {
        if (!segActive) { segActive = true; segMs = 0; segPeakDb = -100f; segVoiceFrames = 0
            segStartAt = System.currentTimeMillis()   // 起帧算句首
            synchronized(segLock) { segBuf.clear() } }
        synchronized(segLock) { segBuf.add(pcm) }
        segMs += 20
        if (db > segPeakDb) segPeakDb = db
        segVoiceFrames++
        if (segMs >= cfg.segMaxMs) endSegment()
    }

    fun creditSeconds(): Int = cfg.creditSeconds


    var sessionId = 0
        private set

    // 安卓 VAD 短语音切段状态
    private var segMs = 0                  // 当前段累计时长
    private var segBuf = ArrayList<ShortArray>()
    private val segLock = Any()
    private var segVoiceFrames = 0         // 语音段内的人声帧计数
    private var segPeakDb = 0f             // 语音段峰值响度（dB）。峰值低于 vadTh+8dB 判定为稳态噪声 → 不送识别

    /**
     * Drops a segment that is under 400 ms or 3000 samples, whose peak is below the VAD threshold
     * plus 8 dB, or whose voiced frames make up less than 25%. Tail frames lengthen ms without
     * adding voiced frames. Example: 1000 ms is 50 frames, and 10 voiced frames give 20%, so it is
     * dropped. Accepted audio is uploaded in a coroutine; text judged to be the assistant's own
     * echo is dropped, and other text goes to onHostText and onHostSpeech.
     */
    private fun endSegment() {
        if (!segActive) return
        segActive = false
        val ms = segMs
        val pcm = synchronized(segLock) {
            val total = segBuf.sumOf { it.size }
            val out = ShortArray(total); var p = 0
            for (b in segBuf) { System.arraycopy(b, 0, out, p, b.size); p += b.size }
            segBuf.clear(); out
        }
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
        val voicedRatio = segVoiceFrames * 100 / frames
        if (voicedRatio < 25) {
            Logs.host("语音段 ${ms}ms 人声帧占比仅 $voicedRatio%，疑似断续杂音，丢弃")
            return
        }
        Logs.host("语音段 ${ms}ms → 送识别（VAD 阈值 ${vadTh().toInt()}dB${if (tts.isSpeaking) "，助播仍在说：可能是混音" else ""}）")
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
                    onHostText(text, true)
                    onHostSpeech?.invoke(text)
                } else {
                    // 识别结果为空：按服务端返回的 reason 记日志
                    val skipped = res.optInt("skipped", 0) == 1
                    val reason = res.optString("reason", "")
                    val serverMs = res.optInt("ms", 0)
                    // An empty result with no reason, or a reason about silence, is logged
                    // quietly, and a disabled service is noted as such; any other reason is logged
                    // as an error with both timings.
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
        // Drains buffered frames until ms of audio has been gathered, counting 16 samples per ms
        // (a 320-sample frame adds 20 ms). It polls every 15 ms and gives up 300 ms after the
        // requested length, blocking the calling thread meanwhile.
        val list = ArrayList<ShortArray>()
        val deadline = System.currentTimeMillis() + ms + 300
        var got = 0
        while (got < ms && System.currentTimeMillis() < deadline) {
            synchronized(recLock) {
                while (recBuf.isNotEmpty() && got < ms) {
                    val chunk = recBuf.removeFirst()
                    list.add(chunk)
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
    internal fun setState(s: State, hint: String) {
        // state changes at once on the calling thread; the UI hears about it later through the
        // main Handler.
        state = s
        main.post { onState?.invoke(s, hint) }
    }

    /**
     * raw is the scene text and final the wording actually played, filled by materialize,
     * rewriteAhead or a variant. rewriting blocks duplicate rewrites, counted makes the spoken
     * count rise once per step, roundNo stores that count, and bornAt dates a time step's text.
     */
    private class Step(val kind: String, val raw: String, val slot: Int = -1) {
        var `final`: String = ""
        var rewriting: Boolean = false
        var counted: Boolean = false
        var roundNo: Int = 0
        var bornAt: Long = 0L
    }

    /**
     * Limits how long one upload keeps asrPending true.
     */
    private val ASR_MAX_WAIT_MS = 60_000L

    /** 听众提问在 recentAsks 里留多久。 */
    internal val ASK_TTL_MS = 180_000L
    /** 抢话门槛：播报时麦克风电平高出 AI 回采基线多少 dB（内录头 / 外放）。 */
    internal val BARGE_DB = 6f
    /**
     * A barge needs a rise of 6 dB above the baseline with line out, or 10 dB on the speaker.
     */
    internal val BARGE_OPEN_DB = 10f
    /** 上一句在服务端的台词号（speak.log 返回），被抢话时拿它标中断。 */
    @Volatile internal var utteranceId = 0

    /** 每秒一拍（主线程）：心跳与数据上报、弹幕回复、话题、接话、冷场续播。 */
    private val tickRunnable: Runnable = object : Runnable {
        // Reposts itself every second only while running; an exception in tick is logged and the
        // loop keeps going.
        override fun run() {
            if (!running) return
            try { tick(System.currentTimeMillis()) } catch (e: Exception) { Logs.err("节拍出错：${e.message}") }
            main.postDelayed(this, 1000L)
        }
    }

    /**
     * Heartbeat and viewer stats go out every 30 s, even while paused, and everything else is
     * skipped while paused. The rest runs in order: interval-mode reply, queued reply when idle,
     * topic segment, turn-take after the host stops, then silence fill. Silence fill also needs
     * auto start, no pending turn-take (hostStopAt 0) and minIntervalMs since the last line.
     */
    private fun tick(now: Long) {
        if (now - lastHeartbeatAt >= 30_000L) {
            lastHeartbeatAt = now
            val sid = sessionId
            scope.launch {
                try { Api.heartbeat(prefs.baseUrl, prefs.token, if (listenEnabled) "listen" else "idle") } catch (_: Exception) {}
                try { if (sid > 0 && DanmuBus.online >= 0) Api.stats(prefs.baseUrl, prefs.token, sid, DanmuBus.online, DanmuBus.totalView) } catch (_: Exception) {}
            }
        }
        if (paused) return
        tickDanmu()
        val idle = !tts.isSpeaking && !composing.get() && !hostTalking
        if (idle && prefs.danmuMode != "interval" && consumePendingReplyIfIdle(now)) return
        if (maybeTopic()) return
        // 主播说完一段：识别结果回来（或等够保底时长）后接话
        if (hostStopAt > 0 && !hostTalking && now - hostStopAt >= cfg.turnTakeMs && (!asrPending || now - hostStopAt >= asrWaitMs())) {
            // Cleared even when no turn is taken, so each pause gets exactly one chance.
            hostStopAt = 0
            // A turn is taken only if a segment from this pause was actually sent, auto barge is
            // on, and nothing is speaking or composing.
            if (hostHadSpeech && autoBarge && idle) { hostHadSpeech = false; speakFor("turn_take", "", "turn_take"); return }
        }
        // 冷场：没在念也没在出稿、不在等接话，距上句超过最小间隔 → 接着念本场话术
        if (cfg.autoStart && idle && hostStopAt == 0L && now - lastSpeakAt >= cfg.minIntervalMs) speakFor("silence", "", "silence")
    }

    /** 弹幕总线回调（开播时挂上）：进场记下待欢迎；真弹幕计话题、记提问，按朗读模式排队。 */
    private val danmuListener: (DanmuBus.Item) -> Unit = { onDanmu(it) }

    /**
     * Entry events go to onArrival, and non-chat items are ignored. Each chat counts toward
     * topics, is added to recentAsks after expired entries are removed with AskExpiredCheck, and
     * is queued whole into the interval or reply queue depending on the mode.
     */
    private fun onDanmu(it: DanmuBus.Item) {
        if (!running) return
        if (it.kind == "enter") { onArrival(DanmuFilter.joinName(it.text).orEmpty()); return }
        if (!it.isChat) return
        val (name, content) = DanmuFilter.split(it.text)
        val what = content.ifEmpty { it.text }
        noteTopic(what, name)
        synchronized(recentAsks) {
            recentAsks.removeAll(AskExpiredCheck(it.ts, this))
            recentAsks.add(RecentAsk(if (prefs.readName) cleanAsker(name) else "", what, it.ts))
        }
        if (prefs.danmuMode == "interval") enqueueDanmu(it.text) else enqueueReply(it.text)
    }

    /** 每帧（约 20ms，采集线程）：进录音缓冲；听音时做 VAD + 人声闸门切段送识别、主播说话状态、播报中抢话。 */
    private fun onFrame(pcm: ShortArray, db: Float) {
        // Every frame goes into a 150-frame ring (about 3 s), even while checking or not
        // listening, because collect and seedSegHead read it. A frame is voice when it is loud
        // enough and, while gateOn, accepted by the gate; quiet frames update noiseFloor. While
        // speaking, frames go to bargeFrame; otherwise voiced frames extend the segment and quiet
        // frames close it after the tail.
        synchronized(recLock) { recBuf.addLast(pcm); while (recBuf.size > 150) recBuf.removeFirst() }
        if (state == State.CHECKING || !listenEnabled) return
        val now = System.currentTimeMillis()
        refreshRoute()
        val th = vadTh()
        val loud = db >= th
        val voice = loud && (!gateOn || gate.analyze(pcm, db, th))
        if (voice) gateEverVoiced = true
        else if (loud) gateRejectFrames++
        else noiseFloor = noiseFloor * 0.98f + db * 0.02f
        // 开播 20 秒闸门从没放行、却一直有声：本场地不适用，退回纯能量判定
        if (gateOn && !gateEverVoiced && gateRejectFrames >= 250 && now - gateWarmAt > 20_000L) {
            // The fallback needs 250 rejected loud frames (5 s of loud audio), no frame ever
            // passing, and more than 20 s since start; it then lasts for the rest of the session.
            gateOn = false
            Logs.sys("人声闸门一直没放行（$gateRejectFrames 帧有声被否决）→ 本场退回纯能量判定")
        }
        if (hostBadge == 3 && now >= badgeBargeUntil) pushBadge(if (hostTalking) 2 else 1)
        main.post { onLevel?.invoke(db, voice) }
        if (tts.isSpeaking) { bargeFrame(db, voice, now); return }
        if (now < selfTailUntil) return   // 外放：刚播完的尾音不算主播
        if (voice) {
            quietFrames = 0; lastVoiceAt = now
            // Example: bargeInMs 300 needs 15 consecutive voiced frames before the host counts as
            // talking; any quiet frame resets talkFrames.
            if (++talkFrames * 20 >= cfg.bargeInMs) setHostTalking(true)
            feedSeg(pcm, db)
        } else if (segActive) {
            talkFrames = 0
            quietFrames++
            synchronized(segLock) { segBuf.add(pcm) }; segMs += 20   // 尾音一起送识别
            if (quietFrames * 20 >= cfg.silenceMs) setHostTalking(false)
            // Quiet frames are still appended so the tail reaches recognition. Example: asrTailMs
            // 300 gives 15 tail frames (300 ms) before the segment closes; asrTailMs 60 would give
            // 3, which is raised to the minimum of 5.
            if (quietFrames >= segTailFrames()) {
                val sent = segSent
                endSegment()
                // hostHadSpeech is set only when endSegment really sent the segment, and that flag
                // is what lets tick take a turn later.
                if (segSent > sent) hostHadSpeech = true
            }
        } else talkFrames = 0
    }

    /** 播报中每帧：跟住 AI 自己的回采基线；主播压过基线够久就抢话（开了自动打断），否则挂起，播完再接话。 */
    private fun bargeFrame(db: Float, voice: Boolean, now: Long) {
        // Example with line out: a baseline of -40 dB and a voiced frame at -32 dB give a rise of
        // 8, above 6 dB. The rise must last bargeInMs of consecutive frames, and after a hit no
        // other can fire for 1.5 s. With auto barge on, the line is stopped on the main thread and
        // the frames before the hit are seeded into a segment; otherwise a turn-take is left
        // pending.
        if (now < speakGuardUntil) return
        envDb = if (envDb < -150f) db else envDb * 0.8f + db * 0.2f
        if (db > aiPeakDb) aiPeakDb = db
        if (speakBase < -150f) speakBase = envDb
        val rise = db - speakBase
        if (rise > maxRise) maxRise = rise
        if (envDb - speakBase > maxRiseEnv) maxRiseEnv = envDb - speakBase
        if (!voice || rise < (if (lineOut) BARGE_DB else BARGE_OPEN_DB)) {
            speakLoud = 0
            speakBase = speakBase * 0.95f + db * 0.05f
            return
        }
        if (++speakLoud * 20 < cfg.bargeInMs || now < bargeCooldownUntil) return
        speakLoud = 0; bargeHits++
        bargeCooldownUntil = now + 1500L
        if (bargeEnabled() || bargeOpenEnabled()) {
            markBargeBadge(now)
            Logs.host("主播抢话（高出基线 ${rise.toInt()}dB）→ AI 让路")
            main.post { bargeIn() }
            seedSegHead(force = true)
            setHostTalking(true)
        } else pendingTurnTake = true
    }

    /**
     * Going quiet stamps hostStopAt for the turn-take rule; the badge is left alone while a barge
     * badge is still showing.
     */
    private fun setHostTalking(v: Boolean) {
        if (hostTalking == v) return
        hostTalking = v
        if (!v) hostStopAt = System.currentTimeMillis()
        if (System.currentTimeMillis() >= badgeBargeUntil) pushBadge(if (v) 2 else 1)
        main.post { onHostTalking?.invoke(v) }
    }

    /**
     * Runs the model round through SpeakForTask inside the coroutine that speakFor launched.
     */
    private fun speakRound(isTurn: Boolean, trigger: String, context: String, question: String, mine: List<String>, askerName: String, epoch: Int) =
        SpeakForTask(isTurn, this, trigger, context, question, mine, askerName, epoch).run()

    /** 等这句正在合成的预取（最多 timeoutMs），拿到就从缓存取走；还在排队的不等，返回 null 现拉。 */
    internal suspend fun awaitPrefetch(text: String, timeoutMs: Long): File? {
        // Removing the text from the queue keeps the worker from starting it. A synthesis already
        // in flight is waited for in 100 ms steps up to timeoutMs, and the cached file is then
        // taken out of the cache, so each file is used once.
        val until = System.currentTimeMillis() + timeoutMs
        synchronized(prefetchQueue) { prefetchQueue.remove(text) }
        while (synchronized(prefetchQueue) { text in prefetchInflight } && System.currentTimeMillis() < until) delay(100L)
        return synchronized(prefetched) { prefetched.remove(text) }
    }

    /** 换音色后丢掉按旧音色预合成的音频（磁盘缓存名里带音色，不会串）。 */
    private fun clearVoiceAudio() {
        // Only in-memory prefetch state is cleared.
        synchronized(prefetched) { prefetched.clear() }
        synchronized(prefetchQueue) { prefetchQueue.clear() }
    }

    /** 提问收拾成可复述的一句：去掉昵称和首尾标点，最多 20 字。 */
    private fun cleanAsk(q: String): String =
        DanmuFilter.split(q).second.trim().trim('？', '?', '。', '！', '!', '，', ',', '~', ' ').take(20)

    /** 昵称收拾成能念的：只留文字和数字，最多 8 个字。 */
    private fun cleanAsker(raw: String): String = raw.replace(Regex("[^\\p{L}\\p{N}]"), "").take(8)

    /** 直播里不宜复述的词（联系方式、极限用语）。 */
    private val BANNED_WORDS = arrayOf("微信", "vx", "qq", "电话", "加我", "最低价", "第一", "最便宜")

    /**
     * Matching is done in lowercase, so VX or QQ in any case is caught.
     */
    private fun hasBannedWord(text: String): Boolean = text.lowercase(Locale.ROOT).let { t -> BANNED_WORDS.any { t.contains(it) } }

    /** 记下 AI 刚开口的一句（规范文本, 开始, 按字数估的结束），最多留 8 句。 */
    private fun rememberAiSaid(text: String) {
        // The end time is estimated at 250 ms per character (16 characters give 4 s) until
        // markAiSaidEnd corrects it; only the last eight lines are kept.
        val key = normText(text)
        if (key.isEmpty()) return
        val now = System.currentTimeMillis()
        synchronized(aiSaid) { aiSaid.addLast(Triple(key, now, now + text.length * 250L)); while (aiSaid.size > 8) aiSaid.removeFirst() }
    }

    /** 播完（或被打断）时把这句的结束改成实际时刻，回音尾巴从这里算。 */
    internal fun markAiSaidEnd(text: String, interrupted: Boolean) {
        // Corrects the newest matching entry. A line that played longer than estimated keeps its
        // estimate unless it was interrupted.
        val key = normText(text)
        val now = System.currentTimeMillis()
        synchronized(aiSaid) {
            val i = aiSaid.indexOfLast { it.first == key }
            if (i >= 0 && (interrupted || now < aiSaid[i].third)) aiSaid[i] = aiSaid[i].copy(third = now)
        }
    }

    /** 寒暄类弹幕（打招呼、刷数字/哈哈），本地回一句就够。 */
    private fun isChitChat(s: String): Boolean =
        Regex("(主播|大家)?(你好|好|晚上好|早上好|下午好|在吗|来了|来啦)(呀|啊|哦)?|哈+|6+|1+|hi|hello").matches(normText(s))

    /** 用本场问答稿作答：答案前补上提问归属。 */
    private fun qaLine(asker: String, question: String, hit: Pair<String, String>): String = ensureAskIntro(hit.second, asker, question)

    /** 本场问答里问句跟这条最像、且二字组重叠够 40% 的一对；没有返回 null。 */
    private fun matchQa(text: String): Pair<String, String>? =
        cfg.sceneQa.filter { qaFit(text, it.first) }.maxByOrNull { bigramOverlap(normText(text), normText(it.first)) }

    /** 插队到下一格；没暂停、连播没在跑且空闲时马上开念。 */
    private fun insertUrgent(step: Step) {
        // Inserts at the current position, so the step plays next. If nothing is paused, chained
        // or playing and the lock is free, the chain starts right away; otherwise the step waits
        // until chainNext reaches it.
        program.add(programPos.coerceAtMost(program.size), step)
        if (running && !paused && !chainActive && !tts.isSpeaking && lockCompose()) { chainActive = true; chainNext() }
    }

    /** 判重用的规范文本：小写，只留文字和数字。 */
    private fun normText(t: String): String = t.lowercase(Locale.ROOT).replace(Regex("[^\\p{L}\\p{N}]"), "")

    /** 最近说过的几句（规范文本，新的在前），出稿/改写时避开。 */
    private fun recentTexts(): List<String> = synchronized(recentSpoken) { recentSpoken.take(6) }

    /** 话术库挑一句：优先指定类别，按权重随机，避开刚说过的；没有返回空。 */
    private fun localScript(preferCategory: String? = null): String {
        // Lines too similar to recent speech are avoided unless every line is, and the preferred
        // category narrows the pool unless nothing matches. Selection is weighted, with a minimum
        // weight of 1. Example: weights 1 and 3 give r in 0..3, where 0 picks the first line and
        // 1..3 the second.
        val all = cfg.scripts.filter { !tooSimilar(it.content) }.ifEmpty { cfg.scripts }
        val pool = all.filter { cfg.group(it.groupId)?.category == preferCategory }.ifEmpty { all }
        if (pool.isEmpty()) return ""
        var r = rnd.nextInt(pool.sumOf { it.weight.coerceAtLeast(1) })
        for (s in pool) { r -= s.weight.coerceAtLeast(1); if (r < 0) return s.content }
        return pool.last().content
    }

    /** 本地换说法：跟刚说过的太像就加个口头引子，否则原句。 */
    private fun reword(t: String): String =
        if (!tooSimilar(t)) t else arrayOf("再跟大家说一下，", "刚进来的家人听好，", "划个重点，")[rnd.nextInt(3)] + t

    // ===== 控制台（LiveSync）用的播报队列：本场程序里还没念完的格子 =====

    /** 队首：连播正在念的那格（已出队）也算，LiveSync 在播报时把它标成 speaking。 */
    private fun queueFrom(): Int = if (chainActive && programPos > 0) programPos - 1 else programPos

    /** 播报队列快照：（类型, 文本, 第几遍）。 */
    fun queueSnapshot(): List<Triple<String, String, Int>> {
        // Each item is the kind, the final or raw text (or the step name) and the round number.
        // During a chain, the step now playing is included. The program is copied first so later
        // edits do not shift the snapshot.
        val steps = program.toList()
        return (queueFrom() until steps.size).map { Triple(steps[it].kind, steps[it].final.ifEmpty { steps[it].raw }.ifEmpty { stepName(it) }, steps[it].roundNo) }
    }

    /** 清空还没念的格子和待回复的弹幕（程序下一轮会按稿子重新排）。 */
    fun clearQueue() {
        // Only unplayed steps are removed; ensureProgram refills them on the next chainNext.
        if (programPos < program.size) program.subList(programPos, program.size).clear()
        synchronized(pendingLock) { pendingReply.clear(); pendingDanmu.clear() }
        Logs.sys("控制台清空了播报队列")
    }

    /** 把队列里这句提到下一句念。 */
    fun topQueue(text: String) {
        // Matches by trimmed final-or-raw text and moves the first match to the next position
        // through insertUrgent.
        val i = (programPos until program.size).firstOrNull { program[it].final.ifEmpty { program[it].raw }.trim() == text.trim() } ?: return
        insertUrgent(program.removeAt(i))
    }

    /** 跳过快照里第 idx 条；正在念的那条直接停掉。 */
    fun skipQueue(idx: Int) {
        // Index 0 during a chain is the step now playing, so it is stopped on the main thread
        // instead of being removed.
        val i = queueFrom() + idx
        if (i < programPos) main.post { if (tts.isSpeaking) tts.stopSpeaking(false) }
        else if (i < program.size) program.removeAt(i)
    }

    /** 控制台插话：停掉当前这句，马上念这段。 */
    fun sayNow(text: String) {
        // Sets composing directly rather than through lockCompose, so it overrides any compose in
        // progress; play releases it on its early exits.
        main.post {
            if (tts.isSpeaking) tts.stopSpeaking(false)
            composing.set(true)
            play(text.trim(), 0, "manual")
        }
    }

    /** 控制台暂停/继续：暂停时停掉连播和当前这句，不再主动开口；继续后冷场续播接着念。 */
    fun setPausedByConsole(p: Boolean) {
        // The flag changes at once, while stopping the chain and the current line happens on the
        // main thread. Resuming starts nothing directly; the next tick's silence rule does.
        paused = p
        main.post {
            if (p) { chainActive = false; if (tts.isSpeaking) tts.stopSpeaking(false) }
            if (running) setState(State.LISTEN, if (p) "控制台已暂停" else "监听中")
        }
    }
}
