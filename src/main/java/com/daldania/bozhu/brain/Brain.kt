package com.daldania.bozhu.brain

import com.daldania.bozhu.audio.AudioCapture
import com.daldania.bozhu.audio.TtsPlayer
import com.daldania.bozhu.audio.VoiceGate
import com.daldania.bozhu.core.LiveConfig
import com.daldania.bozhu.core.Logs
import com.daldania.bozhu.core.Prefs
import com.daldania.bozhu.core.VoicePref
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class Brain {

    enum class State { IDLE, LISTEN, SPEAK, CHECKING }

    // ===== 对外回调 =====
    var onState: ((State, String) -> Unit)? = null
    var onLevel: ((Float, Boolean) -> Unit)? = null
    var onLog: ((String) -> Unit)? = null
    var onSpeakText: ((String, String) -> Unit)? = null
    var onHostSpeech: ((String) -> Unit)? = null
    var onHostTalking: ((Boolean) -> Unit)? = null
    var onAsrState: ((Boolean) -> Unit)? = null
    var onHostBadge: ((Int) -> Unit)? = null
    var onRoute: ((Boolean) -> Unit)? = null
    var onReloadScript: (() -> Boolean)? = null

    // ===== 内部状态 =====
    lateinit var cfg: LiveConfig
        private set
    @Volatile
    var autoBarge: Boolean = false
    private var segSent = 0
    /** 正在播报的话术文本。 */
    @Volatile
    private var nowText = ""
    /** 正在播报的话术类型。 */
    @Volatile
    private var nowKind = ""
    @Volatile
    var muted: Boolean = false
    @Volatile
    var lineOut: Boolean = false
        private set
    @Volatile
    internal var running = false
        private set

    private var programPos = 0
    @Volatile
    private var segActive = false          // 真正在喷帧
    @Volatile
    private var segUploading = 0           // 排队+在飞 段数量
    @Volatile
    private var asrInflightUntil = 0L      // 最早在飞段的兜底过期戳
    internal val composing = AtomicBoolean()
    @Volatile
    private var composingAt = 0L

    @Volatile
    private var listenEnabled = false
    @Volatile
    var micYield: Boolean = false

    internal lateinit var prefs: Prefs
    internal lateinit var tts: TtsPlayer
    internal lateinit var capture: AudioCapture
    private lateinit var gate: VoiceGate

    @Volatile
    private var gateOn = false

    private val program = ArrayList<Step>()
    private val batchPool = HashMap<String, HashMap<Int, ArrayList<String>>>()
    private val batchLoading = HashMap<String, HashSet<Int>>()
    private var noiseFloor = 0f

    /** 抢占合成锁，抢到时记下开始时间。 */
    internal fun lockCompose(): Boolean {
        // Only the caller that flips false to true gets the lock. The start time is written after
        // winning.
        if (!composing.compareAndSet(false, true)) return false
        composingAt = System.currentTimeMillis()
        return true
    }

    /** VAD 门限：配置门限与噪底+9dB 取小，不低于 -50dB。 */
    private fun vadTh(): Float = minOf(AudioCapture.dbThreshold(cfg.vadThreshold), noiseFloor + 9f).coerceAtLeast(-50f)

    /**
     * Counts as pending while frames are streaming, or while segments are queued or in flight and
     * the earliest one's fallback expiry has not passed. Uploads past that expiry stop holding
     * this true.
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
    val vadDb: Float get() = vadTh()
    val gateInfo: String get() = if (gateOn) gate.summary() else "人声闸门已关（本场地不适用，退回纯能量判定）"
    /** 识别力度切档（0/1/2），存进 Prefs。 */
    fun setGateLevel(v: Int) { val level = v.coerceIn(0, 2); prefs.gateLevel = level; gate.level = level; Logs.sys("识别力度切到「${gate.levelName()}」（${gate.summary()}）") }
    /**
     * Any value other than 0 or 2 reads as the standard level.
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
    internal fun sourceTag(t: String): String = when (t) {
        "qa", "comment", "welcome" -> "回弹幕"
        "turn_take" -> "回复"
        else -> "读话术"
    }

    // ===== 配置 =====
    fun loadConfig(json: String) {
        // Blank input leaves cfg as it was. A parse failure is only logged, so cfg keeps its
        // previous value.
        if (json.isBlank()) return
        try {
            // Voice preferences are reloaded first so applyTo overlays the current pick.
            VoicePref.load(prefs)
            cfg = LiveConfig(VoicePref.applyTo(JSONObject(json)))
            prefs.loopRequired = cfg.loopRequired
            tts.speed = cfg.ttsSpeed
            tts.boostPct = cfg.ttsBoost
        } catch (e: Exception) {
            Logs.err("配置解析失败：${e.message}")
        }
    }
    /**
     * The program is rebuilt only when not running. A live program is left untouched.
     */
    fun setConfig(c: LiveConfig) { cfg = c; syncSpokenCount(c); prefs.loopRequired = c.loopRequired; tts.speed = c.ttsSpeed; tts.boostPct = c.ttsBoost; if (!running) resetProgram() }
    fun reloadScript(): Boolean = onReloadScript?.invoke() ?: false

    // 话术稿签名：场景各段拼起来取 hash，用来判断稿子是否变了。
    fun sceneSig(c: LiveConfig): String = (c.sceneOpen + "|" + c.sceneGuide + "|" + c.sceneClose + "|" + c.scenePoints.joinToString("|") + "|" + c.sceneWelcomes.joinToString("|") + "|" + c.sceneInteract.joinToString("|") + "|" + c.sceneQa.joinToString("|") { it.q + "→" + it.a }).hashCode().toString()
    fun applyLiveConfig(c: LiveConfig): Boolean {
        // The old signature is read before cfg is replaced, so cfg must already be initialized or
        // this throws.
        val sceneChanged = sceneSig(cfg) != sceneSig(c)
        cfg = c
        prefs.loopRequired = c.loopRequired
        tts.speed = c.ttsSpeed
        tts.boostPct = c.ttsBoost
        if (!sceneChanged) return false
        syncSpokenCount(c)
        // Cached batches belong to the old script, so they are discarded under each map's own
        // lock.
        synchronized(batchPool) { batchPool.clear() }
        synchronized(batchLoading) { batchLoading.clear() }
        if (!running) { resetProgram(); return true }
        // While running, only the unplayed steps after programPos are dropped. Steps already
        // played stay, so programPos remains valid, and ensureProgram refills the tail from the
        // new script.
        if (programPos < program.size) program.subList(programPos, program.size).clear()
        ensureProgram()
        Logs.sys("本场话术已更新，下一句按新稿子念（讲解 ${c.scenePoints.size} 条 / 互动 ${c.sceneInteract.size} 条 / 问答 ${c.sceneQa.size} 条）")
        return true
    }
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
        // Values below 100 snap to 100 rather than being clamped up from below, and values above
        // 300 are capped. For example, 50 gives 100 and 350 gives 300.
        val d = (if (pct >= 100) pct.coerceAtMost(300) else 100)
        tts.boostPct = d
        Logs.sys("播报增音调到 ${d}%（软件增音，抖音原声不受影响）")
    }

    /**
     * 音色选择：写 Prefs（voicePick）→ 重新载入 VoicePref → 重新生成 cfg，保留当前增音。下一句生效。
     * serverVoice：选了 auto 时写进 bootstrap 配置的音色。返回音色标签。
     */
    fun setVoicePick(pick: String, serverVoice: String = ""): String {
        // A blank pick is stored as "auto".
        prefs.voicePick = pick.ifBlank { "auto" }
        // 选了 auto 且给了 serverVoice 时，把它写进 bootstrap 配置的 tts.voice。
        if (prefs.voicePick == "auto" && serverVoice.isNotEmpty()) {
            try {
                val b = prefs.bootstrapJson
                if (b.isNotEmpty()) {
                    val o = JSONObject(b)
                    // Creates the tts object if the bootstrap has none.
                    val tts = o.optJSONObject("tts") ?: JSONObject().also { o.put("tts", it) }
                    tts.put("voice", serverVoice)
                    prefs.bootstrapJson = o.toString()
                }
            } catch (e: Exception) { Logs.err("同步默认音色失败：${e.message ?: ""}") }
        }
        VoicePref.load(prefs)
        clearVoiceAudio()
        // setConfig overwrites tts.boostPct with the config's value. The current boost is saved
        // here and restored below so a voice change keeps it.
        val boost = tts.boostPct
        try {
            val b = prefs.bootstrapJson
            // An empty bootstrap skips the rebuild, so cfg keeps its old voice settings.
            if (b.isNotEmpty()) setConfig(LiveConfig(VoicePref.applyTo(JSONObject(b))))
        } catch (e: Exception) { Logs.err("换音色后配置没刷新：${e.message ?: e.javaClass.simpleName}") }
        tts.boostPct = boost
        val label = VoicePref.label()
        Logs.sys("音色已切换：$label（下一句生效）")
        return label
    }

    /** 试听一句当前助播音量。 */
    fun voicePreview() { val v = prefs.voiceVol; val line = if (v <= 0) "当前音量零，助播没有声音" else "助播音量，百分之$v"; Logs.sys("试听助播音量 ${v}%"); tts.speak(line, 8000, object : TtsPlayer.Listener {}) }

}
