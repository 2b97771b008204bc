package com.daldania.bozhu.brain

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.daldania.bozhu.audio.TtsPlayer
import com.daldania.bozhu.core.LiveConfig
import com.daldania.bozhu.core.Logs
import com.daldania.bozhu.core.Prefs
import com.daldania.bozhu.core.VoicePref
import com.daldania.bozhu.net.Api
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 播珠大脑：监听、判重、回声过滤与播报调度。
 */
class Brain(private val ctx: Context) {

    enum class State { IDLE, LISTEN, SPEAK, CHECKING }

    private val prefs = Prefs(ctx)
    private var cfg: LiveConfig = LiveConfig()
    private val tts = TtsPlayer(ctx)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val main = Handler(Looper.getMainLooper())
    private val composing = AtomicBoolean(false)

    /** 播出一句话时回调（文本, 来源标签） */
    var onSpeakText: ((String, String) -> Unit)? = null

    /** 静音时不出声播报，只记日志 */
    @Volatile var muted: Boolean = false
        set(v) {
            field = v
            // Turning mute on mid-line stops the current playback immediately.
            if (v && state == State.SPEAK) tts.stopSpeaking(true) // 开静音→马上打住现有播报
        }

    @Volatile private var running = false
    @Volatile private var lineOut = false
    @Volatile private var state: State = State.IDLE
    // 链式播报进行中
    @Volatile private var chainActive = false
    private var sessionId = 0
    @Volatile private var speakingSlot = 0

    // 当前正在播的话
    @Volatile private var nowText: String = ""
    @Volatile private var nowTag: String = ""
    @Volatile private var nowKind: String = "" // 来源中文名

    // 本句播报期间的打断检测状态
    @Volatile private var speakBase = -200f
    private var envDb = -200f
    @Volatile private var speakLoud = 0
    private var maxRise = -99f
    private var maxRiseEnv = -99f
    private var aiPeakDb = -200f
    private var aiPeakReady = false
    private var overAiFrames = 0
    private var sustainFrames = 0
    private var aiPeakLowFrames = 0
    private var badgeTalkFrames = 0
    private var maxOverAi = -99f
    private var maxOverAiEnv = -99f
    private var bargeHits = 0
    private var speakGuardUntil = 0L
    private var speakStartAt = 0L
    private var bargeCooldownUntil = 0L
    private var selfTailUntil = 0L
    private var lastSpeakAt = 0L

    // 云端合成失败计数与临时旁路
    private var ttsFailStreak = 0
    @Volatile private var ttsSkipServerUntil = 0L

    // 最近播过的话（防重、防语义重复）
    private val recentSpoken = ArrayDeque<String>()

    // 最近 AI 自己说过的话（用于“回音/误识别”过滤：真人麦进来的一段若只是 AI 自己在说就弃）
    // 记“规范文本+播放起点+预计结束”，播完后再留 5 秒尾巴。
    private val aiSaid = ArrayDeque<Triple<String, Long, Long>>()
    private fun looksLikeSelfEcho(text: String): Boolean {
        val key = normText(text)
        // Normalised text under 3 characters is never treated as an echo, because overlap ratios
        // on so few characters are meaningless.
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
     * Longest common substring length using two rolling DP rows, O(a.length × b.length). For
     * example, "abcde" and "xbcdy" give 3 ("bcd").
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
            // Column 0 of each row must stay 0. Zeroing before the swap keeps that true for the
            // row reused next.
            previous.fill(0)
            val swap = previous; previous = current; current = swap
        }
        return best
    }
    /**
     * Fraction of the shorter string's bigrams found in the longer one; repeated bigrams in the
     * shorter string each count. For example, "abcd" vs "abce" gives ab and bc of ab, bc, cd, so
     * 2/3 ≈ 0.67.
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

    private fun bigrams(normText: String): Set<String> {
        if (normText.length < 2) return emptySet()
        val grams = LinkedHashSet<String>()
        for (i in 0 until normText.length - 1) grams.add(normText.substring(i, i + 2))
        return grams
    }

    /** 是否与最近播过的语义重复（同句/互相包含/前 12 字相同/二元组重合 即判重）。 */
    private fun tooSimilar(t: String): Boolean {
        val key = normText(t)
        if (key.length < 4) return false
        val snapshot = synchronized(recentSpoken) { recentSpoken.toList() }
        val grams = bigrams(key)
        for (old in snapshot) {
            if (old == key) return true
            if (key.length >= 8 && old.length >= 8 && (key.contains(old) || old.contains(key))) return true
            // The shared-prefix rule applies only when both keys have at least 10 characters. It
            // compares up to the first 12.
            val head = minOf(12, minOf(key.length, old.length))
            if (head >= 10 && key.substring(0, head) == old.substring(0, head)) return true
            val oldGrams = bigrams(old)
            if (grams.isNotEmpty() && oldGrams.isNotEmpty()) {
                val common = grams.count { it in oldGrams }
                // Dividing by the smaller set means a short line mostly contained in a long one
                // counts as a repeat. For example, 6 common out of min(8, 20) is 0.75, which is a
                // duplicate.
                val base = minOf(grams.size, oldGrams.size)
                if (base > 0 && common.toDouble() / base >= 0.55) return true
            }
        }
        return false
    }

    /** 记入最近播过的话（判重用），最多留 12 条。 */
    private fun rememberSpoken(t: String) {
        val key = normText(t)
        if (key.isEmpty()) return
        synchronized(recentSpoken) {
            // Removing first keeps each key once and moves a repeat to the front. Oldest entries
            // fall off past 12.
            recentSpoken.remove(key)
            recentSpoken.addFirst(key)
            while (recentSpoken.size > 12) recentSpoken.removeLast()
        }
    }

    private fun play(
        text: String, scriptId: Int, trigger: String,
        kindOverride: String = "", fromProgramPlay: Boolean = false) {
        if (!fromProgramPlay) speakingSlot = -1
        main.post {
            // This check runs before rememberSpoken, so a line dropped for the host is not
            // recorded and can still be played later.
            if (hostBlocks()) {
                // 主播正在说话：这句不播
                Logs.sys("主播正在说话，这句稿子不念了：" + text.take(14))
                composing.set(false)
                return@post
            }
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
            // Barge-in detection ignores the first 220 ms of each line.
            speakGuardUntil = System.currentTimeMillis() + 220
            speakStartAt = System.currentTimeMillis()
            bargeCooldownUntil = 0
            // 非线路输出时按字数估算回声尾巴
            if (!lineOut) selfTailUntil = System.currentTimeMillis() + text.length * 150L + 800
            setState(State.SPEAK, text.take(24))
            onSpeakText?.invoke(text, nowTag)
            rememberAiSaid(text)   // 回音过滤：记下 AI 自己刚说的整句话
            val queuedAt = System.currentTimeMillis()
            // speakStartAt identifies this utterance. The watchdog and the async fetch callback
            // compare against it, so they act only if no newer line has started.
            val flightAt = speakStartAt
            // 看门狗：12 秒内还没开始出声就强制收尾，继续下一句
            main.postDelayed({
                // The watchdog does nothing if the line has been replaced, state has left SPEAK,
                // or the player reported a start at or after this line's start.
                if (speakStartAt != flightAt) return@postDelayed // 早已播完换了新句
                if (state != State.SPEAK) return@postDelayed
                if (tts.startedAt >= flightAt) return@postDelayed // 已经出声
                Logs.err("这句 12 秒还没出声（合成卡住 / 播放器没起来）→ 强制收尾，继续下一句")
                try { tts.stopSpeaking(true) } catch (_: Exception) {}
                composing.set(false)
                if (running) setState(State.LISTEN, "监听中")
                if (running && chainActive) {
                    // composing was just cleared, so the chain must take the lock again before
                    // continuing.
                    if (lockCompose()) chainNext() // 链式播报继续
                }
            }, 12000)
            // 云端合成；手机语音模式或云端临时旁路时直接用手机语音
            if (cfg.ttsMode != "device" && System.currentTimeMillis() >= ttsSkipServerUntil) {
                scope.launch {
                    val file = fetchTts(text)
                    main.post {
                        if (speakStartAt != flightAt) return@post // 已换了新句
                        val listener = listenerOf(text, scriptId, trigger, queuedAt)
                        if (file != null) tts.playFile(file, listener)
                        else tts.speak(text, cfg.maxSpeakMs, listener)
                    }
                }
            } else {
                tts.speak(text, cfg.maxSpeakMs, listenerOf(text, scriptId, trigger, queuedAt))
            }
        }
    }

    /**
     * 拿一句话的合成音频 File（可播副本），失败重试一次。
     * forPrefetch 为预取：失败不重试。
     */
    private fun fetchTts(text: String, forPrefetch: Boolean = false): File? {
        val t0 = System.currentTimeMillis()
        var f = fetchTtsOnce(text, forPrefetch)
        if (f != null) return f
        if (forPrefetch) return null // 预取失败不重试
        // If the first attempt alone took over 7 s, a retry is not worth the extra delay.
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
            // The cache name combines the text's hash and the voice cache key, so changing the
            // voice does not reuse another voice's audio.
            val cache = File(ctx.cacheDir, "tts_${Integer.toHexString(text.hashCode())}_${VoicePref.cacheKey()}.mp3")
            // Playback always gets a copy, so the cache file itself is never handed to the player.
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
            ttsFailStreak = 0
            // Only a prefetch success ends the bypass early. Otherwise the bypass runs its full 60
            // s.
            if (forPrefetch && ttsSkipServerUntil > 0) {
                // 预取拿到音频说明云端已恢复：立即取消旁路
                ttsSkipServerUntil = 0
                Logs.sys("云端语音已恢复，立即切回自己的音色")
            }
            // Bytes are cached only after passing the audio-header check.
            cache.writeBytes(bytes)
            copyForPlay(cache)
        } catch (e: Exception) {
            Logs.err("云端合成失败：${e.message}")
            null
        }
    }

    /** 已知音频文件头签名：WAV / MP3（ID3 或帧同步）。 */
    private fun headByte(bytes: ByteArray, i: Int): Int = bytes[i].toInt() and 0xFF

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
     * Payloads under 512 bytes are rejected even with a valid header.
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

    private fun markTtsFail(reason: String) {
        ttsFailStreak++
        val now = System.currentTimeMillis()
        // The bypass starts on the 5th consecutive failure and is not extended while one is
        // active. A success resets the streak.
        if (ttsFailStreak >= 5 && now >= ttsSkipServerUntil) {
            ttsSkipServerUntil = now + 60_000L
            Logs.err("云端语音连续 ${ttsFailStreak} 次不可用（$reason）→ 60 秒内先用手机语音保底，探针烤通立刻切回")
        }
    }

    /** 拷一份播放用副本；拷贝失败返回原文件。 */
    private fun copyForPlay(src: File): File = try {
        // nanoTime gives each playback copy its own file name.
        val dst = File(ctx.cacheDir, "play_${System.nanoTime()}.mp3")
        src.copyTo(dst, overwrite = true)
        dst
    } catch (_: Exception) { src }

    /** 一句播报的播放回调：播完或出错后收尾，回到监听并继续链式播报。 */
    private fun listenerOf(text: String, scriptId: Int, trigger: String, startedAt: Long) =
        object : TtsPlayer.Listener {
            override fun onStart() {}
            override fun onDone() = finish()
            override fun onError(msg: String) = finish()

            private fun finish() {
                main.post {
                    // A late callback from an earlier line is ignored once nowText has changed.
                    if (nowText != text) return@post // 已换了新句
                    lastSpeakAt = System.currentTimeMillis()
                    composing.set(false)
                    if (running) setState(State.LISTEN, "监听中")
                    if (running && chainActive && lockCompose()) chainNext()
                }
            }
        }
}
