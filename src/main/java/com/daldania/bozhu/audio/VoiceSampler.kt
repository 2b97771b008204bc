/*
 * Records one short mono AAC clip at a time into an m4a file under filesDir/voice. Each session is
 * start followed by either stop or cancel. recorder doubles as the recording flag, and file and
 * startedAt matter only while it is set. stop keeps files of at least 8192 bytes, and cancel
 * always deletes.
 */
package com.daldania.bozhu.audio

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File

// 录一段短声音样本（m4a/AAC），存到内部存储的 voice 目录。
class VoiceSampler(private val ctx: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L
    val isRecording: Boolean get() = recorder != null

    // 开始录。返回是否成功开始。
    fun start(): Boolean {
        if (recorder != null) return false
        val dir = File(ctx.filesDir, "voice")
        if (!dir.exists() && !dir.mkdirs()) return false
        val out = File(dir, "sample_${System.currentTimeMillis()}.m4a")
        // The MediaRecorder(Context) constructor is used on API 31 and above, and the no-argument
        // one otherwise.
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
        // The setters follow MediaRecorder's required state order: source, format, encoder
        // settings, output, prepare, then start. Any failure lands in the catch.
        return try {
            r.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioChannels(1)
            r.setAudioSamplingRate(44100)
            r.setAudioEncodingBitRate(96000)
            r.setOutputFile(out.absolutePath)
            r.prepare(); r.start()
            recorder = r; file = out; startedAt = SystemClock.elapsedRealtime(); true
        } catch (_: Exception) {
            try { r.release() } catch (_: Exception) {}
            // The partial file is removed and the sampler is left idle, so start can be tried
            // again.
            out.delete(); file = null; recorder = null; false
        }
    }

    // 停止录制。返回 (文件, 时长秒)；文件过小/失败返回 null 文件（已删）。
    fun stop(): Pair<File?, Int> {
        // recorder is cleared first, so isRecording turns false even if stop or release throws.
        val r = recorder ?: return Pair(null, 0); recorder = null
        // Whole seconds, truncated: 2.9 s becomes 2.
        val secs = ((SystemClock.elapsedRealtime() - startedAt) / 1000).toInt()
        try { r.stop() } catch (_: Exception) {}
        try { r.release() } catch (_: Exception) {}
        val f = file; file = null
        // A kept file reports at least 1 second, so a 0.8 s clip becomes 1.
        return if (f != null && f.exists() && f.length() >= 8192) Pair(f, maxOf(1, secs))
        else { f?.delete(); Pair(null, secs) }
    }

    // 出错/取消时收尾并删文件
    fun cancel() {
        // When nothing is recording, r is null and only the file reference is cleared.
        val r = recorder; recorder = null
        try { r?.stop() } catch (_: Exception) {}
        try { r?.release() } catch (_: Exception) {}
        file?.delete(); file = null
    }
}
