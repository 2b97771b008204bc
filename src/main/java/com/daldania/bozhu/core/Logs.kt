/*
 * Keeps recent app events in memory, in a deque capped at 120 items that drops the oldest first
 * and is guarded by locking on itself. Each add or clear posts onChange to the main looper, so
 * listeners re-read through snapshot, tail or since. Callers poll with lastSeq and since to fetch
 * only newer items, while the SPEECH helpers build short text from recent speech.
 */
package com.daldania.bozhu.core

import android.os.Handler
import android.os.Looper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 全局运行日志：环形缓冲 + 变更回调（回调在主线程执行）。 */
object Logs {
    enum class Kind { AI, HOST, SPEECH, SYS, ERR }

    data class Item(val at: Long, val kind: Kind, val text: String, val seq: Long = 0)

    private const val MAX = 120
    private val buf = ArrayDeque<Item>()
    private val fmt = SimpleDateFormat("HH:mm:ss", Locale.CHINA)
    private val main = Handler(Looper.getMainLooper())
    var onChange: (() -> Unit)? = null

    /**
     * Not reset by clear, so sequence numbers stay increasing and since() does not return
     * already-seen numbers again.
     */
    private var seqCounter = 0L

    fun add(kind: Kind, text: String) {
        synchronized(buf) {
            seqCounter += 1
            buf.addLast(Item(System.currentTimeMillis(), kind, text, seqCounter))
            // Trimming happens inside the lock, so the size never exceeds MAX; the callback is
            // posted after the lock is released.
            while (buf.size > MAX) buf.removeFirst()
        }
        main.post { onChange?.invoke() }
    }

    /** 当前最大序号。 */
    fun lastSeq(): Long = synchronized(buf) { seqCounter }

    /** 拉取 seq 大于 [after] 的新条目，最多取最后 [n] 条。 */
    fun since(after: Long, n: Int = 30): List<Item> =
        synchronized(buf) { buf.filter { it.seq > after }.takeLast(n) }

    fun ai(text: String) = add(Kind.AI, text)
    fun host(text: String) = add(Kind.HOST, text)
    fun speech(text: String) = add(Kind.SPEECH, text)
    fun sys(text: String) = add(Kind.SYS, text)
    fun err(text: String) = add(Kind.ERR, text)

    fun snapshot(): List<Item> = synchronized(buf) { buf.toList() }

    fun tail(n: Int): List<Item> = snapshot().let { if (it.size > n) it.subList(it.size - n, it.size) else it }

    fun format(it: Item): String = "${fmt.format(Date(it.at))} ${it.text}"

    /** 最近 [seconds] 秒内 SPEECH 条目的文本，取最后 6 条，以空格连接。 */
    fun recentHostText(seconds: Int): String {
        // Multiplying by 1000L keeps the math in Long; seconds=10 gives a cutoff 10000 ms before
        // now.
        val cutoff = System.currentTimeMillis() - seconds * 1000L
        return snapshot()
            .filter { it.kind == Kind.SPEECH && it.at >= cutoff }
            .map { it.text }
            .takeLast(6)
            .joinToString(" ")
    }

    /** 最近 [seconds] 秒内最后 2 条 SPEECH 文本，超过 80 字符时只保留末尾 80 个。 */
    fun turnTakeText(seconds: Int): String {
        val cutoff = System.currentTimeMillis() - seconds * 1000L
        val s = snapshot()
            .filter { it.kind == Kind.SPEECH && it.at >= cutoff }
            .map { it.text }
            .takeLast(2)
            .joinToString(" ")
        // Keeps the end, so a 95-char join returns its last 80 chars.
        return if (s.length > 80) s.takeLast(80) else s
    }

    /** 最近一条 SPEECH 的时间戳；无则 0。 */
    fun lastSpeechAt(): Long = synchronized(buf) {
        // Returns 0 when no SPEECH entry remains in the buffer.
        buf.filter { it.kind == Kind.SPEECH }.maxOfOrNull { it.at } ?: 0L
    }

    fun clear() {
        synchronized(buf) { buf.clear() }
        main.post { onChange?.invoke() }
    }
}
