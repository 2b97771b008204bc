package com.daldania.bozhu.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

/**
 * Mic capture thread. Feeds 16-bit mono PCM frames to a listener and keeps
 * lastDb (RMS loudness of the latest frame) current.
 *
 * 音频源按优先级依次尝试：
 *   1. VOICE_COMMUNICATION：系统级 AEC。
 *   2. VOICE_RECOGNITION：上面失败时退回到这里。
 *   3. MIC：最终兜底。
 *
 * 软件增强：
 *   - Android 自带的 AcousticEchoCanceler。
 *   - AutomaticGainControl 强制关闭。
 */
class AudioCapture(private val sampleRate: Int = 16_000) {

    private var record: AudioRecord? = null
    private var thread: Thread? = null
    @Volatile private var running = false

    /** "VOICE_COMMUNICATION" | "VOICE_RECOGNITION" | "UNPROCESSED" | "MIC" — 实际打开的音频源名。 */
    @Volatile var sourceName: String = ""
        private set

    /** Latest loudness of the last 20ms frame, in dBFS (0 = full scale, -100 = silence). */
    @Volatile var lastDb: Float = -100f

    fun interface FrameListener {
        /** db is the RMS loudness of this frame, in dBFS. */
        fun onFrame(pcm: ShortArray, db: Float)
    }

    @Volatile private var listener: FrameListener? = null

    /** 软件 AcousticEchoCanceler 是否已启用。 */
    @Volatile var echoCancelOn = false
        private set

    /** 采集线程已启动且录音已开始。 */
    @Volatile var isRunning = false
        private set

    private var aec: AcousticEchoCanceler? = null
    private var agc: AutomaticGainControl? = null

    private var minBuf = 0

    /**
     * 试图打开一个指定音频源的 AudioRecord，失败返回 null。
     */
    private fun open(source: Int, bufSize: Int): AudioRecord? {
        val rec = try {
            AudioRecord(
                source, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                bufSize
            )
        } catch (_: Exception) { return null }
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            runCatching { rec.release() }
            return null
        }
        return rec
    }

    /**
     * 信号源选择策略：
     *   ── raw=false：VOICE_COMMUNICATION → VOICE_RECOGNITION → MIC，并绑定软件效果
     *   ── raw=true：UNPROCESSED → MIC，不绑定任何软件效果
     */
    fun start(l: FrameListener, rawSource: Boolean = false): Boolean {
        // Repeated start() calls are no-ops while running and keep the first listener.
        if (running) return true

        minBuf = AudioRecord.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        // getMinBufferSize returns a negative error code when the format is unsupported, so
        // non-positive results fall back to 4096 bytes.
        if (minBuf <= 0) minBuf = 4096
        // Buffer is at least twice the minimum and at least 200 ms of 16-bit samples. At 16000 Hz:
        // 16000/5 = 3200 samples × 2 bytes = 6400 bytes.
        val bufSize = max(minBuf * 2, sampleRate / 5 * 2)   // ≥200ms

        var rec: AudioRecord? = null
        var srcName = "MIC"

        if (rawSource) {
            // ── 未处理流 → MIC ──
            rec = open(MediaRecorder.AudioSource.UNPROCESSED, bufSize)
            if (rec != null) { srcName = "UNPROCESSED"
            } else {
                rec = open(MediaRecorder.AudioSource.MIC, bufSize)
                if (rec == null) srcName = ""
            }
        } else {
        // ── VOICE_COMMUNICATION 系统 AEC 优先 ──
        rec = open(MediaRecorder.AudioSource.VOICE_COMMUNICATION, bufSize)
        if (rec != null) { srcName = "VOICE_COMMUNICATION"
        } else {
            rec = open(MediaRecorder.AudioSource.VOICE_RECOGNITION, bufSize)
            if (rec != null) { srcName = "VOICE_RECOGNITION"
            } else {
                rec = open(MediaRecorder.AudioSource.MIC, bufSize)
                if (rec == null) srcName = ""
            }
        }
        }
        // No source opened means srcName is empty, and sourceName keeps its previous value.
        val r = rec ?: return false
        if (r.state != AudioRecord.STATE_INITIALIZED) {
            r.release()
            return false
        }
        sourceName = srcName
        record = r
        listener = l
        running = true

        // 绑定软件 AEC/AGC（rawSource 时不绑定，保持原始信号）
        if (!rawSource) attachEffects(r)
        // If recording fails to start, all state set above is undone so a later start() can retry.
        runCatching { r.startRecording() }.onFailure {
            running = false
            releaseEffects()
            r.release(); record = null
            return false
        }
        // 启用效果（必须在 startRecording 之后）
        if (!rawSource) enableEffects()
        isRunning = true

        thread = Thread({
            // One frame is sampleRate/50 samples, so 320 samples at 16000 Hz, which is 20 ms.
            val frame = ShortArray(sampleRate / 50)        // ~20ms frames
            while (running) {
                val n = r.read(frame, 0, frame.size)
                // Zero or negative counts (read errors) are skipped without updating lastDb.
                if (n > 0) {
                    val db = rmsDb(frame, n)
                    lastDb = db
                    // The frame array is reused by the next read, so the listener gets its own
                    // copy trimmed to the n samples actually read.
                    listener?.onFrame(frame.copyOf(n), db)
                }
            }
        }, "audio-capture").apply {
            priority = Thread.MAX_PRIORITY
            start()
        }
        return true
    }

    /**
     * 绑定 AEC/AGC 效果。在录音前调用。
     *
     * AutomaticGainControl 强制关闭；AcousticEchoCanceler 只创建，
     * 在 enableEffects 中再启用。
     */
    private fun attachEffects(r: AudioRecord) {
        echoCancelOn = false

        // 强制关闭 AGC；打开失败也无视
        runCatching {
            // AGC is created only so it can be switched off for this session.
            if (AutomaticGainControl.isAvailable()) {
                agc = AutomaticGainControl.create(r.audioSessionId)?.apply {
                    enabled = false
                }
            }
        }.onFailure { agc = null }

        // 软件 AEC 尽力而为
        runCatching {
            if (AcousticEchoCanceler.isAvailable()) {
                aec = AcousticEchoCanceler.create(r.audioSessionId)
            }
        }.onFailure { aec = null }
    }

    /** 在 r.startRecording() 之后启用软件效果。 */
    private fun enableEffects() {
        aec?.also { e ->
            runCatching {
                e.enabled = true
                // Reads back enabled so echoCancelOn reflects what the effect actually accepted.
                echoCancelOn = e.enabled
            }.onFailure { echoCancelOn = false }
        }
    }

    /** releases software effects. */
    private fun releaseEffects() {
        runCatching { aec?.enabled = false }
        runCatching { aec?.release() }
        runCatching { agc?.release() }
        aec = null
        agc = null
        echoCancelOn = false
    }

    fun stop() {
        running = false
        isRunning = false
        // Waits at most 400 ms for the loop to see running=false before the record is stopped and
        // released.
        runCatching { thread?.join(400) }
        thread = null
        runCatching { record?.stop() }
        releaseEffects()
        runCatching { record?.release() }
        record = null
        listener = null
    }

    companion object {
        /**
         * RMS loudness in dBFS for a PCM-16 buffer.
         * 0 dB = full scale (max 16-bit); the result is clamped to [-100, 0].
         */
        fun rmsDb(buf: ShortArray, len: Int = buf.size): Float {
            if (len <= 0) return -100f
            var sum = 0.0
            for (i in 0 until len) {
                // Dividing by 32768 maps the most negative sample to exactly -1.0.
                val s = buf[i] / 32768.0
                sum += s * s
            }
            val rms = sqrt(sum / len)
            // Guards against log10(0); near-silent frames report the -100 floor.
            if (rms < 1e-7) return -100f
            // RMS 1.0 gives 0 dB and RMS 0.1 gives -20 dB; values outside [-100, 0] are clamped.
            return (20.0 * log10(rms)).toFloat().coerceIn(-100f, 0f)
        }

        /**
         * 把滑块值映射到 dBFS 绝对阈值：1 对应 -50，每级加 0.6。
         */
        fun dbThreshold(vadThreshold: Int): Float =
            -50f + (vadThreshold - 1) * 0.6f
    }
}
