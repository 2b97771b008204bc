/*
 * Speaks text either through the system TextToSpeech engine or by playing a wav with MediaPlayer,
 * sharing one state set (isSpeaking, current, watchdog) and one exit point, finish(). speak()
 * first asks the engine to synthesize into a cache wav; TtsUtteranceListener routes the result to
 * onSynthDone or onSynthFailed, which start MediaPlayer playback or fall back to directSpeak, and
 * a 1200 ms timer forces the fallback if synthesis is slow. MediaPlayer playback gets the volume
 * curve, an optional LoudnessEnhancer above 100% boost and a Visualizer-driven limiter. init()
 * must report success before speak() accepts text.
 */
package com.daldania.bozhu.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.Visualizer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.io.File
import java.util.Locale

/**
 * 播放器。
 *
 *  两条播放路径共用一套状态机 + 总时长看门狗：
 *   • speak()：系统 TTS（先预合成 wav 再播放，合成期间不下发 speak；失败/超时改为直说）。
 *   • speakAudio()：MediaPlayer 播放 wav。
 */
class TtsPlayer(private val context: Context, speed: Double = 1.6) {

    /**
     * Callbacks are delivered through the main Handler: finish() posts onDone or onError, never
     * both, and start paths post onStart.
     */
    interface Listener {
        fun onStart()                 // 真正开始发声
        fun onDone(interrupted: Boolean)
        fun onError(msg: String)
    }

    /**
     * All timers, volume updates and listener callbacks are posted to this main-thread Handler.
     */
    internal val main = Handler(Looper.getMainLooper())
    private var tts: TextToSpeech? = null
    /**
     * Written only from the init callback and shutdown(); speak() refuses text while it is false.
     */
    @Volatile private var ready = false
    private var player: MediaPlayer? = null   // wav 播放
    private var viz: Visualizer? = null       // 输出限幅器
    /**
     * Multiplied into the MediaPlayer volume; releaseLimiter() and each playback start put it back
     * to 1.
     */
    @Volatile private var limiterScale = 1f   //  当前安全增益缩放（1=可开满）
    /** 一整段播放里触发过限幅的次数。 */
    @Volatile
    var limiterHits = 0
        private set
    private var enhancer: LoudnessEnhancer? = null  // 系统级响度增强（boost 超过 100% 时）
    /**
     * At most one pending watchdog: each new one removes the previous, and finish() cancels it.
     */
    private var watchdog: Runnable? = null
    internal var current: Listener? = null
    private var audioFile: File? = null
    private var stoppedByUs = false

    // —— 合成期（预生成模式先写 wav，不立刻 speak）
    private var synText = ""
    /**
     * The syn* fields describe the one pending pre-synthesis request; callbacks whose id differs
     * from synId are ignored as stale.
     */
    private var synMaxMs = 0
    private var synFile: File? = null
    private var synListener: Listener? = null
    private var synId = ""
    private var synTimer: Runnable? = null
    /**
     * Incremented for every synthesis and every direct speak, so utterance ids are unique within
     * this instance.
     */
    private var seq = 0

    /**
     * 正在说话（合成、直说或播放中）。
     */
    @Volatile var isSpeaking = false
        /**
         * Also written by TtsUtteranceListener when the engine starts speaking.
         */
        internal set

    /** 真正开始发声的时刻（新一句开始前清零）。 */
    @Volatile var startedAt: Long = 0L
        internal set

    /** 0..100 映射到实际振幅（音量滑块）。0=真静音，100=满。
        ×limiterScale 在 applyVolume 里合算。 */
    @Volatile
    var volumePct: Int = 85          // 默认 85 ≈ 0.77 振幅
        set(v) {
            // Clamped first, so e.g. 120 is stored as 100; 85 gives volumeBase ≈ 0.771.
            field = v.coerceIn(0, 100)
            volumeBase = amp(field)
            applyVolume()
        }

    /**
     * 响度增强（超过 100 才生效）：只对"本地 wav 播放（MediaPlayer）"生效；
     * 系统 TTS 直说路径拿不到这层。
     */
    @Volatile
    var boostPct: Int = 100
        set(v) {
            // Clamped to 100..300; 100 means no enhancer, and applyBoost() attaches, updates or
            // releases it.
            field = v.coerceIn(100, 300)
            applyBoost()
        }

    @Volatile private var speedRatio: Double = 1.6  // 统一合成速度（clamp 0.8~2.0）
    @Volatile private var volumeBase: Float = 0.771f  // ≈ amp(85)

    /**
     * The constructor speed goes through the same normalization as setSpeed().
     */
    init { speedRatio = normSpeed(speed) }

    fun setSpeed(v: Double) {
        speedRatio = normSpeed(v)
        // Before init() tts is null and only speedRatio changes; init() applies rate() later.
        try { tts?.setSpeechRate(rate()) } catch (_: Exception) {}
    }

    /**
     * Engine rate is speedRatio × 1.06, e.g. 1.6 → 1.696; with speedRatio in 0.8..2.0 the result
     * is 0.848..2.12.
     */
    private fun rate(): Float = (speedRatio * 1.06).coerceIn(0.3, 4.0).toFloat()
    /**
     * NaN, zero or negative fall back to 1.6; e.g. 3.0 becomes 2.0 and 0.5 becomes 0.8.
     */
    private fun normSpeed(v: Double): Double = if (v.isNaN() || v <= 0.0) 1.6 else v.coerceIn(0.8, 2.0)

    /** 音量% → 振幅。pct=0 直接 0。pow(1.6) 介于对数与线性之间，85% 约 0.77。 */
    private fun amp(pct: Int): Float {
        val x = (pct.coerceIn(0, 100)) / 100f
        if (x <= 0f) return 0f
        // Worked values: 0.5^1.6 ≈ 0.33 and 0.85^1.6 ≈ 0.771.
        return Math.pow(x.toDouble(), 1.6).toFloat().coerceIn(0f, 1f)
    }

    /** volumeBase(音量) × limiterScale(限幅)，裁到 0..1 后下发给 MediaPlayer。 */
    private fun applyVolume() {
        // E.g. volumeBase 0.771 with limiterScale 0.8 gives 0.617 for both channels.
        val a = (volumeBase * limiterScale).coerceIn(0f, 1f)
        try { player?.setVolume(a, a) } catch (_: Exception) {}
    }

    /**
     * 输出限幅（自适应下调）：逐帧测波形峰值，峰值超过天花板(0.98)就按比例压低
     * MediaPlayer 音量，安静段或峰值回落时再缓慢恢复（scale→1）。
     * 只在 boost 超过 100%（挂了 LoudnessEnhancer）时启用。
     */
    private fun attachLimiter(sid: Int) {
        releaseLimiter()
        limiterHits = 0
        // With boost ≤ 100% gainMb is 0, so no Visualizer is created and limiterScale stays 1.
        if (gainMb(boostPct) <= 0 || sid <= 0) return   // 无增益不采集波形，省 CPU
        var v: Visualizer? = null
        try {
            v = Visualizer(sid)
            // 捕获窗用系统允许的【最大】（cap 到 1024）：一帧覆盖的样本多，
            // 峰值更不容易漏掉起音。
            var cap = 256
            try {
                val r = Visualizer.getCaptureSizeRange()      // 取不到就用默认 256
                if (r != null && r.size >= 2) {
                    // Doubles from the minimum while staying within both the system maximum and
                    // 1024; range [128, 4096] gives 128 → 256 → 512 → 1024.
                    cap = r[0]
                    while (cap * 2 <= r[1] && cap * 2 <= 1024) cap *= 2   // 取 ≤1024 的最大
                }
            } catch (_: Throwable) {}
            v.setCaptureSize(cap)
            // limitStep 自己 post applyVolume 回主线程。
            val rc = v.setDataCaptureListener(object : Visualizer.OnDataCaptureListener {
                override fun onWaveFormDataCapture(vz: Visualizer?, waveform: ByteArray?, samplingRate: Int) {
                    limitStep(waveform)
                }
                override fun onFftDataCapture(vz: Visualizer?, fft: ByteArray?, samplingRate: Int) {}
            }, Visualizer.getMaxCaptureRate(), true, false)
            // Any other return code falls through to the release at the end, leaving viz null.
            if (rc == Visualizer.SUCCESS) {
                v.setEnabled(true)
                viz = v
                return
            }
        } catch (_: Throwable) {
            // Creation or setup threw: free the half-built Visualizer and reset the limiter state.
            try { v?.release() } catch (_: Throwable) {}
            releaseLimiter()
            return
        }
        // 注册监听失败：放弃限幅
        try { v?.release() } catch (_: Throwable) {}
    }

    private fun limitStep(waveform: ByteArray?) {
        // An empty frame carries no peak, so the scale is left unchanged.
        if (waveform == null || waveform.isEmpty()) return
        // 取**本帧**峰值：8 位无符号样本，128 为零点。
        var peakAbs = 0
        for (b in waveform) {
            // Makes the byte unsigned and re-centres it: 0xFF → 127, 0x00 → -128, so the magnitude
            // reaches at most 128.
            val a = (b.toInt() and 0xFF) - 128
            val m = if (a < 0) -a else a
            if (m > peakAbs) peakAbs = m
        }
        val peak = peakAbs / 128f                      // 0..1，8 位 → [-1,1]
        // 0.02 × 128 ≈ 2.56, so only frames whose largest magnitude is 0..2 count as silence.
        if (peak < 0.02f) {
            // 地板：几乎无声段逐步爬回 1.0。
            if (limiterScale < 1f) {
                // Recovery is 0.02 per frame, so climbing from 0.8 back to 1.0 takes ten frames.
                limiterScale = (limiterScale + 0.02f).coerceAtMost(1f)
                // Volume is applied on the main thread, so the change is posted there.
                main.post { applyVolume() }
            }
            return
        }
        // 限幅区：安全天花板 peak*scale==0.98。比当前低才下调，否则缓慢恢复。
        val target = (0.98f / peak).coerceAtMost(1f)   // 满足 peak*scale==0.98，不超 1
        // Drops only when the target is more than 0.01 below the current scale; e.g. scale 0.98
        // and target 0.975 takes the recovery branch instead.
        if (target < limiterScale - 0.01f) {
            // 峰值变大：立即压到安全增益。
            limiterScale = target
            limiterHits++
            main.post { applyVolume() }
        } else if (limiterScale < 1f) {
            limiterScale = (limiterScale + 0.02f).coerceAtMost(1f)  // 峰值回落：缓慢恢复
            main.post { applyVolume() }
        }
    }

    /** 停掉波形采集，并把 limiterScale 复位为 1。 */
    private fun releaseLimiter() {
        // viz is cleared before disable and release, so the field never points at a released
        // Visualizer.
        val v = viz; viz = null
        try { v?.setEnabled(false) } catch (_: Throwable) {}
        try { v?.release() } catch (_: Throwable) {}
        limiterScale = 1f
    }

    /** >100：超出部分走对数映射换成系统 gain mB（300% ≈ +9.5dB）。≤100 归零。 */
    private fun gainMb(pct: Int): Int {
        if (pct <= 100) return 0
        // 2000·log10(pct/100): 200 → 602 mB (≈ +6 dB), 300 → 954 mB, 101 → 8 mB.
        return (2000.0 * kotlin.math.log10(pct / 100.0)).toInt()
    }

    private fun applyBoost() {
        val mb = gainMb(boostPct)
        if (mb <= 0) { releaseBoost(); return }
        val le = enhancer
        // No enhancer yet: attach only when a player with a valid session exists; otherwise the
        // next startPlaying() attaches it.
        if (le == null) {
            var sid = 0
            try { sid = player?.audioSessionId ?: 0 } catch (_: Throwable) {}
            if (sid > 0) {
                attachBoost(sid)
                if (viz == null) attachLimiter(sid)   // 限幅未挂时补挂
            }
            return
        }
        // An existing enhancer is retuned in place; if that throws, it is dropped.
        try { le.setTargetGain(mb) } catch (_: Throwable) { releaseBoost() }
    }

    private fun attachBoost(sessionId: Int) {
        // Releasing first keeps at most one enhancer alive.
        releaseBoost()
        val mb = gainMb(boostPct)
        if (mb <= 0 || sessionId <= 0) return
        var le: LoudnessEnhancer? = null
        try {
            le = LoudnessEnhancer(sessionId).apply {
                setTargetGain(mb); setEnabled(true)
            }
            enhancer = le
        } catch (_: Throwable) {
            try { le?.release() } catch (_: Throwable) {}
            enhancer = null
        }
    }

    private fun releaseBoost() {
        val le = enhancer; enhancer = null
        try { le?.setEnabled(false) } catch (_: Throwable) {}
        try { le?.release() } catch (_: Throwable) {}
    }

    fun init(onReady: (Boolean) -> Unit) {
        tts = TextToSpeech(context.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                // Runs on the engine's init callback; ready is set only after language, rate,
                // pitch and the progress listener are configured.
                tts?.setLanguage(Locale.CHINA)
                tts?.setSpeechRate(rate())
                tts?.setPitch(1.0f)
                tts?.setOnUtteranceProgressListener(TtsUtteranceListener(this))
                ready = true
                main.post { onReady(true) }
            } else {
                ready = false
                main.post { onReady(false) }
            }
        }
    }

    // ══════════ 路径 A：系统 TTS ══════════

    /** 系统 TTS：先预合成 wav 再播放，失败/超时改为直说；整段完播/超时收尾。 */
    fun speak(text: String, maxMs: Int, l: Listener) {
        val eng = tts
        if (!ready || eng == null) { l.onError("TTS 未就绪"); return }
        if (text.isBlank()) { l.onError("空文本"); return }

        // A new request ends the current one first; finish() still posts its onDone(true).
        if (isSpeaking) stopSpeaking(silent = true)
        current = l
        stoppedByUs = false
        isSpeaking = true
        startedAt = 0L

        // 预合成：把合成结果写成 wav 再用 MediaPlayer 播放（可调音量、响度增强）。
        // SYN_WAIT_MS 内没合成完就改为直说。
        val file = File(context.cacheDir, "dev_${System.nanoTime()}.wav")
        synFile = file; synListener = l; synText = text; synMaxMs = maxMs
        // E.g. seq 4 gives id "syn:5", which isSyn() recognizes in engine callbacks.
        val id = "$SYN${++seq}"; synId = id
        // A throw is treated like a failed call and goes straight to directSpeak.
        val r = try { eng.synthesizeToFile(text, Bundle(), file, id) } catch (_: Exception) { -1 }
        if (r != TextToSpeech.SUCCESS) { directSpeak(text, maxMs, l); return }
        // Does nothing once onSynthDone or directSpeak has cleared synListener, or after a newer
        // request has replaced synId.
        synTimer = Runnable { if (synListener === l && synId == id) directSpeak(text, maxMs, l) }
        main.postDelayed(synTimer!!, SYN_WAIT_MS)
    }

    /** 预合成失败：还在等这一条就改为直说。 */
    internal fun onSynthFailed(id: String) {
        if (id != synId) return
        val l = synListener ?: return
        directSpeak(synText, synMaxMs, l)
    }

    /** 预合成完成：文件可用就用 MediaPlayer 播放，否则改为直说。 */
    internal fun onSynthDone(id: String) {
        if (id != synId) return
        val l = synListener ?: return
        // Clearing synListener makes the pending timeout Runnable a no-op.
        synListener = null
        synTimer?.let { main.removeCallbacks(it) }; synTimer = null
        val f = synFile; synFile = null
        val maxMs = synMaxMs
        val text = synText
        // Files under 512 bytes are treated as unusable, the same threshold speakAudio() uses.
        if (f != null && f.exists() && f.length() >= 512L) {
            startPlaying(f, maxMs, l, text)
            return
        }
        directSpeak(text, maxMs, l)
    }

    /** 直说退路（合成失败/超时）：调用失败就 finish 回 onError，成功则挂总时长看门狗。 */
    private fun directSpeak(text: String, timeoutMs: Int, l: Listener) {
        // Cancels every trace of the pending synthesis and deletes its partial wav.
        synTimer?.let { main.removeCallbacks(it) }; synTimer = null
        synListener = null
        synFile?.let { try { if (it.exists()) it.delete() } catch (_: Exception) {} }
        synFile = null
        val eng = tts
        // finish() passes its guard here because speak() has already set isSpeaking and current.
        if (eng == null) { finish(interrupted = true, err = "TTS 未就绪"); return }
        current = l
        stoppedByUs = false
        isSpeaking = true
        startedAt = 0L
        // This path only gets the volume curve (85 → 0.771); limiter and enhancer need a
        // MediaPlayer session.
        val params = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, amp(volumePct)) }
        // The "u" prefix is not the synthesis prefix, so the listener treats this utterance as
        // real speech.
        val r = eng.speak(text, TextToSpeech.QUEUE_FLUSH, params, "u${++seq}")
        if (r != TextToSpeech.SUCCESS) { finish(interrupted = true, err = "speak 调用失败"); return }
        armWatchdog(text, timeoutMs.toLong())
    }

    /** 看门狗 = max(调用方 timeoutMs, 按字数估的播放时长 + 2.5s 余量)。 */
    private fun armWatchdog(text: String, timeoutMs: Long) {
        // E.g. 46 characters → 46 / 4.6 × 1000 = 10000 + 2500 = 12500 ms; the caller's timeout
        // wins if it is larger.
        val est = (text.length / 4.6 * 1000).toInt() + 2500L
        val limit = maxOf(timeoutMs, est)
        watchdog?.let { main.removeCallbacks(it) }
        val wd = Runnable {
            // If finish() already ran, isSpeaking is false and the timer does nothing; otherwise
            // the timeout reaches the caller as onError.
            if (isSpeaking) {
                stoppedByUs = true
                try { tts?.stop() } catch (_: Exception) {}
                finish(interrupted = true, err = "超时收尾")
            }
        }
        watchdog = wd
        main.postDelayed(wd, limit)
    }

    // ══════════ 路径 B：MediaPlayer 播放 wav ══════════

    /** 播放 wav。l.onStart/onDone 在主线程回调。文件由本类接管并在收尾时删除。 */
    fun speakAudio(file: File, maxMs: Int, l: Listener) {
        // Same 512-byte threshold as the synthesized-file check.
        if (!file.exists() || file.length() < 512) { l.onError("音频文件不可用"); return }
        if (isSpeaking) stopSpeaking(silent = true)
        startedAt = 0L   // 起播后回填
        startPlaying(file, maxMs, l)
    }

    /**
     * 真正起播 wav（MediaPlayer）。
     * fbText 非空（预合成的 wav）：起播前**任何环节失败** → 改用系统 TTS 直说原文；
     * fbText 为空则只能 onError。
     */
    private fun startPlaying(file: File, timeoutMs: Int, l: Listener, fbText: String? = null) {
        // The file now belongs to this class: finish() or the failure branch deletes it.
        current = l
        stoppedByUs = false
        audioFile = file

        val p = MediaPlayer()
        player = p
        // 任何一个【早于 start】的环节抛异常都不能让"正在说"永远卡死——
        // 复位状态 → 有文本就 directSpeak 兜底、否则 onError。
        try {
            p.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            p.setDataSource(file.absolutePath)
            // Normal completion reports onDone(false); a player error reports onError with
            // what/extra.
            p.setOnCompletionListener { finish(interrupted = false) }
            p.setOnErrorListener { _, what, extra ->
                finish(interrupted = true, err = "播放失败($what/$extra)")
                true
            }
            p.prepare()
            // The volume is recomputed and the limiter scale reset before start, so a previous
            // session's reduction doesn't carry over.
            volumeBase = amp(volumePct); limiterScale = 1f; applyVolume()
            // The enhancer is attached before start() and the limiter right after it.
            attachBoost(p.audioSessionId)      // 超 100% 时挂响度增强
            p.start()
            attachLimiter(p.audioSessionId)        // 限幅在起播后挂载
        } catch (e: Exception) {
            // 起播失败 → 有原文就改用系统 TTS 读完。
            try { p.release() } catch (_: Exception) {}
            releaseLimiter(); releaseBoost()
            if (player === p) player = null
            audioFile = null
            try { if (file.exists()) file.delete() } catch (_: Exception) {}
            if (!fbText.isNullOrBlank()) {
                // 还没真正发声——以系统 tts 路径继续播，不 finish
                isSpeaking = false
                current = null
                directSpeak(fbText, timeoutMs, l)
            } else {
                // Without this, a speakAudio() call whose isSpeaking is still false would make
                // finish() return at its guard and report nothing.
                isSpeaking = true   // 让 finish 的守卫放行
                finish(interrupted = true, err = "播放失败：${e.message}")
            }
            return
        }
        // isSpeaking is set only after start() succeeded.
        isSpeaking = true
        startedAt = System.currentTimeMillis()
        main.post { current?.onStart() }
        val dur = try { p.duration.toLong() } catch (e: Exception) { 0L }
        // E.g. duration 5000 ms and timeout 3000 → max(3000, 6500) = 6500 ms; an unknown duration
        // uses 8000 + 1500 = 9500 ms.
        val limit = maxOf(timeoutMs.toLong(), (if (dur <= 0) 8000L else dur) + 1500)
        watchdog?.let { main.removeCallbacks(it) }
        val wd = Runnable {
            if (isSpeaking) { stoppedByUs = true; finish(interrupted = true, err = "超时收尾") }
        }
        watchdog = wd
        main.postDelayed(wd, limit)
    }

    /** 引擎回调的 utteranceId 是不是预生成合成（'syn:'前缀）—— 让引擎区别分发。 */
    internal fun isSyn(id: String?) = id?.startsWith(SYN) == true

    /** 停止当前朗读/播放，以 interrupted=true 收尾。 */
    fun stopSpeaking(silent: Boolean = false) {
        // Does nothing while idle.
        if (!isSpeaking && current == null) return
        stoppedByUs = true
        // Both engines are stopped because either path could be active.
        try { tts?.stop() } catch (_: Exception) {}
        try { player?.stop() } catch (_: Exception) {}
        // err is null, so the caller gets onDone(true), not onError.
        finish(interrupted = true, err = null, silent = silent)
    }

    /**
     * 收尾终点。引擎回调、MediaPlayer 监听与看门狗都汇到这里；
     * 用 isSpeaking/current 守卫防同一轮收尾重复回调。
     */
    internal fun finish(interrupted: Boolean, err: String? = null, silent: Boolean = false) {
        // The watchdog is cancelled even when the guard below returns early.
        watchdog?.let { main.removeCallbacks(it) }; watchdog = null
        // 收尾守卫只看 isSpeaking/current——合成期 player 还是 null，只看 player 会让
        // 首轮超时 finish 被静默吞掉。
        if (!isSpeaking && current == null) return
        isSpeaking = false
        synListener = null
        synTimer?.let { main.removeCallbacks(it) }; synTimer = null
        synFile?.let { try { if (it.exists()) it.delete() } catch (_: Exception) {} }; synFile = null
        // player is cleared before stop and release, so later calls see no player.
        val p = player; player = null
        releaseLimiter(); releaseBoost()   // 交还响度增强
        try { p?.stop() } catch (_: Exception) {}
        try { p?.release() } catch (_: Exception) {}
        audioFile?.let { try { if (it.exists()) it.delete() } catch (_: Exception) {} }
        audioFile = null
        // current is cleared before posting, so a second finish() for the same round stops at the
        // guard.
        val cb = current; current = null
        main.post { if (err != null) cb?.onError(err) else cb?.onDone(interrupted) }
    }

    /**
     * Tears everything down without posting any listener callback; afterwards speak() fails until
     * init() succeeds again.
     */
    fun shutdown() {
        watchdog?.let { main.removeCallbacks(it) }; watchdog = null
        synListener = null
        synTimer?.let { main.removeCallbacks(it) }; synTimer = null
        synFile?.let { try { if (it.exists()) it.delete() } catch (_: Exception) {} }; synFile = null
        current = null
        isSpeaking = false
        releaseLimiter(); releaseBoost()
        try { player?.stop() } catch (_: Exception) {}
        try { player?.release() } catch (_: Exception) {}
        player = null
        audioFile?.let { try { if (it.exists()) it.delete() } catch (_: Exception) {} }; audioFile = null
        try { tts?.stop() } catch (_: Exception) {}
        try { tts?.shutdown() } catch (_: Exception) {}
        tts = null
        ready = false
    }

    /**
     * SYN_WAIT_MS bounds the wait for synthesis; SYN is the utterance-id prefix that marks
     * synthesis requests.
     */
    private companion object {
        /** 合成窗：预生成期间不下发 speak，这里面静默等 wav。超了就强行直说。 */
        const val SYN_WAIT_MS = 1200L
        const val SYN = "syn:"
    }
}
