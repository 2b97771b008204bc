/*
 * Decides frame by frame whether incoming PCM sounds like a human voice. It combines three
 * measures: a pitch clarity score from normalized autocorrelation, a spectral flatness ratio, and
 * the spread of recent dB levels. analyze must be called once per frame, in order, because it
 * carries the previous frame, a level ring buffer and several run counters from one call to the
 * next. A confirmed voiced run opens a 700 ms hangover window that forces a pass, while noise-like
 * evidence rejects only after noiseRun reaches NOISE_HOLD. confirmHuman and reset override or
 * clear that state, and the volatile metrics feed summary.
 */
package com.daldania.bozhu.audio

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

// 人声闸门：判断此刻这帧像不像人话。确认浊音后在挂起期内一路放行，持续像噪声若干帧后才否决。
// level: 0=宽松 1=标准 2=严格。
class VoiceGate(private val sampleRate: Int = 16000) {

    // 灵敏度档，限定在 0~2；切换时清空各计数器。
    var level: Int = 1
        set(v) { val nv = v.coerceIn(0, 2); if (nv != field) { field = nv; noiseRun = 0; steadyRun = 0; voicedRun = 0; overThRun = 0 } }

    fun levelName(): String = when (level) { 0 -> "宽松"; 2 -> "严格"; else -> "标准" }

    // 基频清晰度门槛（归一化自相关峰值）
    private val voicedPeriod get() = when (level) { 0 -> 0.30f; 2 -> 0.42f; else -> 0.35f }
    // 连续多少帧基频清晰才确认浊音
    private val voicedHoldFrames get() = when (level) { 0 -> 2; 2 -> 4; else -> 3 }
    // 低于此清晰度且频谱平坦时按噪声计
    private val noisePeriod get() = when (level) { 0 -> 0.16f; 2 -> 0.24f; else -> 0.2f }
    // 浊音要求的谱平坦度上下限
    private val VOICED_FLAT = 0.75f
    /**
     * A frame counts as voiced only when flat lies between 0.4 and 0.75. Below 0.4 the waveform
     * barely changes from point to point, and above 0.75 it leans broadband.
     */
    private val VOICED_FLAT_MIN = 0.4f
    // 噪声式(reject)
    private val NOISE_FLAT = 0.75f
    /**
     * noiseRun is capped at NOISE_HOLD+4 = 16 and each clean frame subtracts 2. After sustained
     * noise it takes three clean frames to pass again: 16→14→12→10.
     */
    private val NOISE_HOLD = 12          // noiseRun 达到此值才否决
    // 浊音确认后，多久内仍算"在开口"
    private val HANGOVER_MS = 700L

    // 稳定但非人的兜底：电平几乎不抖且持续在阈值之上
    private val STEADY_STD_DB = 2.6f     // 近 50 帧 dB 标准差低于此值算"不抖"
    /**
     * Frames in a row with swing under STEADY_STD_DB before the steady fallback may fire.
     */
    private val STEADY_HOLD = 60
    // 基频搜索范围（滞后 = 周期样本数，按降采样后的点计）
    private val LAG_MIN = 15
    private val LAG_MAX = 120

    /**
     * Previous frame's samples, prepended so that each analysis window spans two frames.
     */
    private var prev = ShortArray(0)
    private var voicedUntil = 0L         // 浊音确认后该放行到几时
    private var noiseRun = 0
    private var steadyRun = 0
    private var voicedRun = 0            // 连续"基频清晰"帧数（多帧确认再硬放行）
    private var lastVoicedAt = 0L        // 上次确认浊音的墙钟时间
    private var overThRun = 0            // 连续在阈值之上的帧数

    // 最近 100 帧的电平环形缓冲，用来算近 50 帧的起伏(标准差)
    private val dbHist = FloatArray(100)
    private var dbPos = 0
    private var dbFill = 0

    // 复用缓冲，零分配：降采样拼接流 dst、自相关缓冲 ra
    private val dst = FloatArray(400)
    /**
     * One slot per lag from 15 to 120 (106 slots), filled on every call so the peak's neighbours
     * can be compared.
     */
    private val ra = FloatArray(LAG_MAX - LAG_MIN + 1)

    // ── 实时指标（每次 analyze 更新）──
    @Volatile var period = 0f; private set      // 归一化自相关峰值 = 基频清晰度
    @Volatile var zcr = 0f; private set         // 过零率 0~1
    @Volatile var flat = 0f; private set        // 谱平坦度 0~1 = 一阶差分能量/信号能量 开方
    @Volatile var swing = 0f; private set       // 近 50 帧电平标准差(dB)
    @Volatile var human = true; private set        // 最近一帧的判定（放行/否决）
    @Volatile var voicedActive = false; private set // 当前是否处在浊音放行期
    /**
     * Stays at -1 until the first confirmation, then is 0 for as long as the hangover window is
     * open.
     */
    @Volatile var voicedAgoMs: Long = -1; private set // 距浊音放行期结束的毫秒数（-1=从未开口）

    /**
     * db is this frame's level and th is the loudness threshold. Returns true to pass and false to
     * reject, and publishes the metrics as a side effect.
     */
    fun analyze(pcm: ShortArray, db: Float, th: Float = -50f): Boolean {
        val now = System.currentTimeMillis()
        val n = pcm.size
        // 更新电平环形缓冲（算起伏）
        dbHist[dbPos] = db; dbPos = (dbPos + 1) % dbHist.size; if (dbFill < dbHist.size) dbFill++
        swing = stdOf(minOf(dbFill, 50))   // 近 50 帧电平标准差 dB

        // 拼上上一帧：两点均值低通 + 2x 抽取
        val total = prev.size + n
        // Too short to analyze: the frame is kept as prev and passes unjudged.
        if (total < 64) { prev = pcm.copyOf(); human = true; return true }
        // Example: two 320-sample frames give total 640 and limit 320, so each frame contributes
        // 160 averaged points. The cap of 400 drops the tail of the current frame when the frames
        // are longer.
        val limit = minOf(total / 2, dst.size)
        var d = 0
        var j = 0; while (j < prev.size / 2 && d < limit) { dst[d++] = (prev[j * 2] + prev[j * 2 + 1]) * 0.5f; j++ }
        j = 0; while (j < n / 2 && d < limit) { dst[d++] = (pcm[j * 2] + pcm[j * 2 + 1]) * 0.5f; j++ }
        prev = pcm.copyOf()
        val wv = d
        // Fewer than 128 points also pass, but prev has already been replaced.
        if (wv < LAG_MAX + 8) { human = true; return true }   // 点太少，不误判

        fun mean(a: FloatArray, len: Int): Float { var s = 0f; for (k in 0 until len) s += a[k]; return s / len }

        // 预处理：去直流
        val m0 = mean(dst, wv); for (k in 0 until wv) dst[k] -= m0

        // —— 谱平坦度：差分能量/信号能量（只看形状不看绝对能量）；能量过低时记为 1
        var signalE = 0f; var secondE = 0f
        // Worked case: samples alternating +1, −1 give a difference energy four times the signal
        // energy, so sqrt(4) = 2, which is clamped to 1. A slowly varying wave gives a small
        // ratio.
        for (k in 1 until wv) { val v = dst[k]; val dd = v - dst[k - 1]; secondE += dd * dd; signalE += v * v }
        flat = if (signalE < 1e-3f) 1f else min(1f, sqrt(secondE / signalE))
        // —— 过零率（仅供观察）——
        var zc = 0; for (k in 1 until n) if (pcm[k - 1] >= 0 != pcm[k] >= 0) zc++
        zcr = if (n > 1) zc.toFloat() / (n - 1) else 0f
        // 单扫自相关：求峰 + 存入 ra[] 供后面判断峰是否为局部最大
        var bestLag = LAG_MIN; var bestNorm = 0f
        var lag = LAG_MIN
        while (lag <= LAG_MAX) {
            // Each lag needs at least 32 overlapping points. With wv = 128 the scan stops after
            // lag 96.
            val cnt = wv - lag; if (cnt < 32) break
            var corr = 0f; var e1 = 0f; var e2 = 0f
            for (k in 0 until cnt) { val a = dst[k]; val b = dst[k + lag]; corr += a * b; e1 += a * a; e2 += b * b }
            if (e1 > 1e-4f && e2 > 1e-4f) {
                // By Cauchy–Schwarz, norm lies within −1 to 1, and 1 means the window repeats
                // exactly at this lag.
                val norm = corr / kotlin.math.sqrt(e1 * e2).toFloat()
                ra[lag - LAG_MIN] = norm
                if (norm > bestNorm) { bestNorm = norm; bestLag = lag }
            } else ra[lag - LAG_MIN] = 0f
            lag++
        }
        period = bestNorm

        // —— 浊音判定：峰为局部最大 + 清晰度达档位门槛 + 平坦度在区间内 ——
        val bi = bestLag - LAG_MIN
        // A best lag at either end of the range fails this test, so a period outside the searched
        // lags is not taken as voiced.
        val localPeak = bi > 0 && bi < ra.size - 1 && ra[bi] >= ra[bi - 1] && ra[bi] >= ra[bi + 1]  // 峰为局部最大
        val voiced = localPeak && bestNorm > 0.2f && bestNorm >= voicedPeriod && flat <= VOICED_FLAT && flat >= VOICED_FLAT_MIN
        voicedRun = if (voiced) voicedRun + 1 else 0
        // Every frame that keeps the run at or above the hold count pushes the window 700 ms
        // further and clears the reject counters.
        if (voicedRun >= voicedHoldFrames) { voicedUntil = now + HANGOVER_MS; voicedAgoMs = 0L; lastVoicedAt = now; noiseRun = 0; steadyRun = 0; overThRun = 0 }
        else if (voicedUntil > 0L) voicedAgoMs = if (now < voicedUntil) 0L else now - voicedUntil

        // —— 稳定非人声兜底：电平几乎不抖 且 持续在阈值之上（用本帧之前的 overThRun）
        steadyRun = if (swing < STEADY_STD_DB) steadyRun + 1 else 0
        // Uses overThRun from before this frame. The current frame only needs to be within 3 dB
        // below th.
        val steady = (steadyRun >= STEADY_HOLD && overThRun >= 150 && db > th - 3f)
        overThRun = if (db > th) overThRun + 1 else 0
        // 噪声式：基频不清晰且频谱平坦，或频谱非常平坦
        val noisy = (bestNorm < noisePeriod && flat >= NOISE_FLAT) || flat >= 0.88f
        // sustainedLoud：连续高于阈值 200 帧 且 从未或 4 秒内没确认过浊音
        val sustainedLoud = overThRun >= 200 && (lastVoicedAt == 0L || now - lastVoicedAt > 4000L)
        noiseRun = if (steady || noisy || sustainedLoud) min(noiseRun + 1, NOISE_HOLD + 4) else max(0, noiseRun - 2)

        val voicedActive = (voicedUntil != 0L && now <= voicedUntil)
        // An open voiced window overrides any accumulated noise evidence.
        val pass = noiseRun < NOISE_HOLD || voicedActive
        human = pass
        this.voicedActive = voicedActive
        return pass
    }

    // dbHist 中最近 n 帧的电平标准差（dB），从 dbPos 往回读；不足 8 帧返回 99。
    private fun stdOf(n: Int): Float {
        // Returning 99 keeps swing above STEADY_STD_DB until 8 frames exist, so the steady
        // fallback cannot start early.
        if (n < 8) return 99f
        val size = dbHist.size
        var s = 0f; var s2 = 0f
        var idx = (dbPos - 1 + size) % size
        for (k in 0 until n) { val v = dbHist[idx]; s += v; s2 += v * v; idx = if (idx == 0) size - 1 else idx - 1 }
        val mn = s / n
        // Variance is computed as E[x²] − mean², which float rounding can push slightly negative,
        // so it is clamped to 0.
        val v = s2 / n - mn * mn
        return if (v <= 0f) 0f else kotlin.math.sqrt(v)
    }

    // 确认有真人声：清掉所有否决计数器，并把浊音放行期延到 HANGOVER_MS 之后。
    fun confirmHuman() {
        // Setting voicedRun to the hold count lets the very next voiced frame reconfirm at once.
        noiseRun = 0; steadyRun = 0; voicedRun = voicedHoldFrames; overThRun = 0
        val now = System.currentTimeMillis(); lastVoicedAt = now; voicedUntil = lastVoicedAt + HANGOVER_MS; voicedAgoMs = 0L; voicedActive = true
    }

    fun reset() {
        // dbHist values are left in place, but with dbFill at 0 stdOf reads only newly written
        // entries. level is kept.
        prev = ShortArray(0); voicedUntil = 0L; noiseRun = 0; steadyRun = 0; voicedRun = 0; overThRun = 0; lastVoicedAt = 0L; dbPos = 0; dbFill = 0
        period = 0f; zcr = 0f; flat = 0f; swing = 0f; human = true; voicedActive = false; voicedAgoMs = -1
    }

    // 一行摘要：档位 + 各指标 + 判定
    fun summary(): String {
        val res = if (human) "放行" else "否决（非人声）"
        val still = if (voicedAgoMs < 0) "从未" else "${voicedAgoMs}ms 前"
        return "人声闸门[${levelName()}]：起伏 ${swing.toInt()}dB / 基频周期性 ${(period * 100).toInt()}% / 宽带占比 ${(flat * 100).toInt()}% / 浊音 $still → $res"
    }
}
