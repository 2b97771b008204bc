/*
 * Generates a short linear chirp, plays it through an AudioTrack, and grades a loopback path by
 * comparing that reference with a recording. makeChirp builds the reference PCM, and play writes
 * it to the media stream. analyze reduces the reference and the recording to 1 ms RMS envelopes
 * and finds the offset with the highest normalized correlation. From that alignment it derives
 * latency, loop gain and tail length, then maps them to a score and a message. energy and clipped
 * are standalone level helpers, and no state is kept between calls.
 */
package com.daldania.bozhu.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import com.daldania.bozhu.net.CheckResult
import java.util.Locale
import kotlin.math.PI
import kotlin.math.log10
import kotlin.math.sin
import kotlin.math.sqrt

object LoopbackCheck {

    /**
     * 线性扫频 chirp（默认 2kHz→5.5kHz，25ms），峰值约 15000，首尾各 3ms 淡入淡出。
     */
    fun makeChirp(sampleRate: Int, ms: Int = 25, f0: Double = 2000.0, f1: Double = 5500.0): ShortArray {
        // Sample count of the clip; e.g. 48000 Hz × 25 ms gives 1200 samples, and ramp is 144
        // samples (3 ms).
        val n = sampleRate * ms / 1000
        val out = ShortArray(n)
        var phase = 0.0
        val amp = 15000.0
        val ramp = sampleRate * 3 / 1000
        for (i in 0 until n) {
            // Frequency rises linearly from f0 at the first sample to just below f1 at the last
            // one.
            val f = f0 + (f1 - f0) * (i.toDouble() / n)
            // Phase is accumulated from the instantaneous frequency instead of computed as f·t, so
            // the waveform stays continuous while the frequency changes.
            phase += 2.0 * PI * f / sampleRate
            // Amplitude 15000 times a gain of at most 1 stays inside the Short range, so the
            // conversion never wraps.
            out[i] = (amp * sin(phase) * fadeGain(i, n, ramp)).toInt().toShort()
        }
        return out
    }

    fun play(pcm: ShortArray, sampleRate: Int): Boolean {
        var track: AudioTrack? = null
        return try {
            val minBuf = AudioTrack.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            // Two bytes per 16-bit sample, so the whole clip fits in the track buffer.
            val bufSize = maxOf(minBuf, pcm.size * 2) // 缓冲区至少能装下整段 pcm
            track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        // 走媒体音量流
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                )
                .setBufferSizeInBytes(bufSize)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            track.play()
            var off = 0
            while (off < pcm.size) {
                // write counts in shorts; a zero or negative return ends the loop instead of
                // spinning on the same offset.
                val n = track.write(pcm, off, pcm.size - off)
                if (n <= 0) break
                off += n
            }
            // Short pause before the finally block stops and releases the track.
            Thread.sleep(30)
            true
        } catch (e: Exception) {
            // Any failure while building, starting or writing reports false; the finally block
            // still runs.
            false
        } finally {
            // stop and release are guarded separately so a failing stop cannot skip release.
            try { track?.stop() } catch (ignored: Exception) {}
            try { track?.release() } catch (ignored: Exception) {}
        }
    }

    /**
     * 每 frame 个采样算一帧 RMS，得到能量包络。
     */
    private fun envelope(pcm: ShortArray, frame: Int): DoubleArray {
        // Trailing samples that do not fill a whole frame are dropped; e.g. 1200 samples with
        // frame 48 give 25 values, each roughly in 0..1.
        val n = pcm.size / frame
        return DoubleArray(n) { k ->
            var s = 0.0
            for (i in 0 until frame) {
                val v = pcm[k * frame + i] / 32768.0
                s += v * v
            }
            sqrt(s / frame)
        }
    }

    fun analyze(ref: ShortArray, rec: ShortArray, sampleRate: Int, noiseDb: Float, prePadMs: Int = 0): CheckResult {
        // One frame is one millisecond of samples, so envelope indexes, offsets, latency and tail
        // are all in ms.
        val frame = sampleRate / 1000
        if (frame <= 0 || rec.size < ref.size) {
            return CheckResult(0, 0, 0, noiseDb.toInt(), 0, "录音太短，重试一次", "{}")
        }
        val e = envelope(ref, frame)
        val rm = envelope(rec, frame)
        // The recording envelope must be strictly longer than the reference, which leaves at least
        // two offsets to test.
        if (e.isEmpty() || rm.size <= e.size) return CheckResult(0, 0, 0, noiseDb.toInt(), 0, "采样不足", "{}")

        // 1) 搜索整个时间窗，找到最佳互相关时刻。
        val maxOff = rm.size - e.size
        var bestCorr = 0.0
        var bestOff = -1
        // Brute-force search: every offset costs a full pass over the reference envelope.
        for (off in 0..maxOff) {
            var dot = 0.0; var en = 0.0; var er = 0.0
            for (i in e.indices) {
                val a = e[i]; val b = rm[off + i]
                dot += a * b; en += a * a; er += b * b
            }
            // Cosine similarity of non-negative envelopes lies in 0..1; silent windows are
            // skipped, and the strict comparison keeps the earliest offset on ties.
            val d = sqrt(en * er)
            if (d > 1e-12) {
                val c = dot / d
                if (c > bestCorr) {
                    bestCorr = c
                    bestOff = off
                }
            }
        }
        if (bestOff < 0 || bestCorr < 0.3) {
            return CheckResult(
                0, 0, 0, noiseDb.toInt(), 0,
                "没检测到回声：内录头没插好，或者插在普通耳机口上",
                "{\"corr\":${fmt(bestCorr)}}",
            )
        }

        // 2) 实测增益：对齐段 rec 峰值 vs ref 峰值。
        val refPeak = e.maxOrNull() ?: 0.0
        var recSegPeak = 0.0
        for (i in bestOff until minOf(rm.size, bestOff + e.size)) {
            if (rm[i] > recSegPeak) recSegPeak = rm[i]
        }
        // Truncated toward zero; e.g. peaks 0.1 vs 0.5 give 20·log10(0.2) ≈ −13.98, which becomes
        // −13. The value −99 marks a negligible peak.
        val gainDb = if (refPeak > 1e-9 && recSegPeak > 1e-9) (20 * log10(recSegPeak / refPeak)).toInt() else -99

        // 3) 拖尾：对齐段结束后，rec 包络仍高于对齐段峰值 15% 的连续毫秒数（最多约 300ms）。
        var tail = 0
        val end = bestOff + e.size
        val thr = recSegPeak * 0.15
        var k = end
        var streak = 0
        // Counts consecutive ms above 15% of the aligned peak, starting right after the aligned
        // window; tail and streak advance together, so tail tops out at 301.
        while (k < rm.size && rm[k] > thr) {
            tail++
            streak++
            if (streak > 300) break
            k++
        }

        // 延迟扣掉录音开头的补白时长
        val latencyMs = kotlin.math.max(0, bestOff - prePadMs)
        val veryLowGain = gainDb < -38
        val longTail = tail > 35
        val json = "{\"corr\":${fmt(bestCorr)},\"latency\":$latencyMs,\"gain\":$gainDb,\"tail\":$tail,\"noise\":${fmt(noiseDb.toDouble())}}"
        // Branches are tested top down and the first match sets the score; e.g. corr 0.5, gain
        // −20, noise −50, tail 10, latency 25 falls through to the 90 case.
        return when {
            bestCorr < 0.30 -> CheckResult(
                25, latencyMs, gainDb, noiseDb.toInt(), tail,
                "没检测到回声：内录头没把播放的声音带回麦克风。可能是线内部断了，或者这个耳机口不认内录头",
                json,
            )
            // Very low gain together with a long tail is read as sound travelling through air.
            veryLowGain && longTail -> CheckResult(
                35, latencyMs, gainDb, noiseDb.toInt(), tail,
                "声音是从空气传回来的：回路增益只有 ${gainDb}dB、拖尾 ${tail}ms。内录头没把声音带回麦克风",
                json,
            )
            bestCorr < 0.42 -> CheckResult(
                45, latencyMs, gainDb, noiseDb.toInt(), tail,
                "信号不稳定（相关度 ${fmt(bestCorr)}）：内录头接触不良或线材有断点，换个口或换根线再测",
                json,
            )
            noiseDb > -35f -> CheckResult(
                62, latencyMs, gainDb, noiseDb.toInt(), tail,
                "线路通了（回环 ${latencyMs}ms），但底噪 ${noiseDb.toInt()}dB 偏高：把麦克风增益调小一点",
                json,
            )
            gainDb < -34 -> CheckResult(
                66, latencyMs, gainDb, noiseDb.toInt(), tail,
                "线路通了（回环 ${latencyMs}ms），但回路增益偏低 ${gainDb}dB，观众可能听不清：点面板「🔊」把助播音量调大（内录头有旋钮的话一起拧）",
                json,
            )
            gainDb > -2 -> CheckResult(
                70, latencyMs, gainDb, noiseDb.toInt(), tail,
                "线路通了（回环 ${latencyMs}ms），但增益过高 ${gainDb}dB 有爆音风险：点面板「🔊」把助播音量调小",
                json,
            )
            tail > 45 -> CheckResult(
                72, latencyMs, gainDb, noiseDb.toInt(), tail,
                "线路通了，但回环里有 ${tail}ms 拖尾：手机开了耳机音效或混响（KTV/虚拟环绕），关掉后音质会更像真人",
                json,
            )
            latencyMs > 40 -> CheckResult(
                85, latencyMs, gainDb, noiseDb.toInt(), tail,
                "线路通了，延迟 ${latencyMs}ms 偏大：这是手机录音缓冲或耳机音效造成的，跟线无关，不影响识别和打断",
                json,
            )
            latencyMs > 18 -> CheckResult(
                90, latencyMs, gainDb, noiseDb.toInt(), tail,
                "线路正常，回环 ${latencyMs}ms（机型缓冲略大，不影响使用），增益 ${gainDb}dB",
                json,
            )
            else -> CheckResult(
                95, latencyMs, gainDb, noiseDb.toInt(), tail,
                "链路正常，线路回环 ${latencyMs}ms，增益 ${gainDb}dB",
                json,
            )
        }
    }

    /**
     * Locale.US forces a dot as the decimal separator, so the JSON stays parseable.
     */
    private fun fmt(v: Double) = String.format(Locale.US, "%.2f", v)

    fun quietDb(samples: ShortArray) = AudioCapture.rmsDb(samples)

    fun energy(pcm: ShortArray): Double {
        // Empty input returns 0 instead of dividing by zero.
        if (pcm.isEmpty()) return 0.0
        var sum = 0.0
        for (s in pcm) {
            val v = s / 32768.0
            sum += v * v
        }
        return sqrt(sum / pcm.size)
    }

    fun clipped(samples: ShortArray, limit: Int = 32000): Int {
        var n = 0
        // The sample is widened to Int before abs, so −32768 is counted correctly.
        for (s in samples) if (kotlin.math.abs(s.toInt()) >= limit) n++
        return n
    }

    /**
     * Linear fade in and out; e.g. with n=1200 and fadeLen=144, both i=72 and i=1128 give 0.5.
     */
    private fun fadeGain(i: Int, n: Int, fadeLen: Int): Double = when {
        fadeLen <= 0 -> 1.0
        i < fadeLen -> i.toDouble() / fadeLen
        i > n - fadeLen -> (n - i).toDouble() / fadeLen
        else -> 1.0
    }

}
