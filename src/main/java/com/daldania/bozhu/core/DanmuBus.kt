/*
 * Process-wide singleton that collects danmu from several sources into a bounded, deduplicated
 * buffer and notifies registered callbacks. push() normalizes and classifies the text, then, under
 * one lock, rejects text seen within the window, assigns a sequence number and appends it to
 * history. Listeners run after the lock is released. recent() and since() read the buffer under
 * the same lock, and since() lets a reader poll by the last seq it saw. clear() empties the buffer
 * and dedup records but never resets seq, so sequence numbers keep increasing across clears.
 */
package com.daldania.bozhu.core

import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 弹幕总线：进程内的弹幕缓冲 + 下游回调。各来源的弹幕都汇到同一个 push()。
 *
 * 同文字窗口去重：去重窗口内同一段文字只收一次，
 * 连续刷同一句话要间隔超过窗口才会再次生效。
 * 去重记录按时间戳剪枝，不靠计数。
 */
object DanmuBus {

    /** 弹幕来源标记 */
    const val SRC_BROWSER = "browser"
    const val SRC_FLOAT = "float"
    const val SRC_UI = "ui"
    const val SRC_SIM = "sim"

    /**
     * The single shared formatter is used only inside timeText's synchronized block.
     */
    private val TIME_FMT = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    /** 时刻文本（HH:mm:ss）；ts 不大于 0 时取当前时间。SimpleDateFormat 不是线程安全的，加锁用。 */
    fun timeText(ts: Long): String = synchronized(TIME_FMT) {
        TIME_FMT.format(Date(if (ts <= 0L) System.currentTimeMillis() else ts))
    }

    class Item(
        val seq: Long,
        val text: String,
        val source: String,
        val ts: Long,
        /** 事件类型（DanmuFilter.classify 的结果），默认 danmu 真弹幕 */
        val kind: String = "danmu",
        /** gift 类型取 DanmuFilter.giftOf 的第二项；其它类型空串 */
        val ext: String = "",
    ) {
        val fromBrowser get() = source == SRC_BROWSER
        val fromUi get() = source == SRC_UI
        /** 真弹幕（kind 为 danmu） */
        val isChat get() = kind == "danmu"
        /** 事件时刻文本 */
        val clock: String get() = timeText(ts)
        /** 日志展示行：来源小标记打头，进场/礼物类型带前缀标签。 */
        fun line(): String {
            val tag = when (source) {
                SRC_UI -> "🎬 "
                SRC_SIM -> "🧪 "
                SRC_BROWSER -> "📱 "
                else -> ""
            }
            val kindTag = when (kind) {
                "enter" -> "👋 "
                "gift" -> "🎁 "
                else -> ""
            }
            return "[$clock] $tag$kindTag$text"
        }
    }

    /** 每条新弹幕入栈后回调 */
    private val listeners = CopyOnWriteArrayList<(Item) -> Unit>()

    /**
     * Equality for lambdas is instance identity, so unregister needs the same instance that was
     * registered.
     */
    fun register(l: (Item) -> Unit) { listeners.addIfAbsent(l) }
    fun unregister(l: (Item) -> Unit) { listeners.remove(l) }
    fun listenerCount(): Int = listeners.size

    private const val MAX_KEEP = 300
    /**
     * For example, text accepted at 0 ms is rejected at 5000 ms and accepted again at 6000 ms; a
     * rejection does not refresh the stored time.
     */
    private const val DEDUP_WINDOW_MS = 6_000L

    @Volatile
    var serviceRunning = false

    /** 直播间在线人数，-1 表示未知 */
    @Volatile
    var online = -1

    /** 直播间累计观看，-1 表示未知 */
    @Volatile
    var totalView = -1

    /** 代次：每次 clear() 自增。 */
    @Volatile
    var generation = 0L
        private set

    /** 缓冲 + 去重：全在这把锁里改。 */
    private val lock = Any()
    private val history = ArrayDeque<Item>()

    /** 窗口去重的记录（文字 → 上次入队时刻）。 */
    private val lastSeen = HashMap<String, Long>()

    @Volatile
    var total = 0
        private set

    /** 最近一次入队时刻。 */
    @Volatile
    var lastHitAt = 0L

    /** 累计扫描次数，clear() 归零。 */
    @Volatile
    var scanCount = 0

    private var seq = 0L

    /**
     * 弹幕入栈：空白压成单个空格、截到 200 字；forceChat 时不分类、直接按真弹幕记。
     * 空文字或去重窗口内重复的文字不收，返回 false。
     */
    fun push(raw: String?, source: String, forceChat: Boolean = false): Boolean {
        // Any whitespace run, including newlines, becomes one space; a null input becomes empty
        // and is rejected.
        var t = raw?.replace(Regex("\\s+"), " ")?.trim() ?: ""
        if (t.isEmpty()) return false
        // Truncation happens before dedup, so texts that differ only after character 200 count as
        // the same text.
        if (t.length > 200) t = t.substring(0, 200)
        val now = System.currentTimeMillis()
        // Classification runs outside the lock.
        val kind = if (forceChat) "danmu" else DanmuFilter.classify(t)
        val ext = if (kind == "gift") DanmuFilter.giftOf(t)?.second ?: "" else ""

        val item = synchronized(lock) {
            // 窗口去重：短时间内同文字只收一次
            lastSeen[t]?.let { if (now - it < DEDUP_WINDOW_MS) return false }
            lastSeen[t] = now
            // 过期记录按窗口剪枝，避免无界增长
            if (lastSeen.size > 800) {
                lastSeen.entries.removeAll { now - it.value > DEDUP_WINDOW_MS * 4 }
            }

            // seq and total increase together, but only total is reset by clear().
            seq += 1; total += 1
            val added = Item(seq, t, source, now, kind, ext)
            history.addLast(added)
            // Once 300 items are held, the oldest is evicted.
            while (history.size > MAX_KEEP) history.removeFirst()
            lastHitAt = now
            added
        }
        // 回调放在锁外，单个回调出错不影响其它
        for (l in listeners) runCatching { l(item) }
        return true
    }

    /** 回报直播间在线/累计观看（文本）；解析不出的不覆盖原值。 */
    fun reportStats(onlineText: String?, totalText: String?) {
        // Text that is not a plain non-negative integer, such as "3,210", leaves the previous
        // value in place.
        val o = onlineText?.toIntOrNull() ?: -1
        val v = totalText?.toIntOrNull() ?: -1
        if (o >= 0) online = o
        if (v >= 0) totalView = v
    }

    fun clear() {
        // generation changes under the lock with the buffer, while the counters below are reset
        // outside it.
        synchronized(lock) { history.clear(); lastSeen.clear(); total = 0; lastHitAt = 0L; generation += 1 }
        scanCount = 0
        online = -1
        totalView = -1
    }

    /** 最近 n 条，新的在前（界面倒序展示用）。 */
    fun recent(n: Int): List<Item> {
        synchronized(lock) {
            if (history.isEmpty()) return emptyList()
            val out = ArrayList<Item>(minOf(n, history.size))
            // Walks from the newest item, so index 0 is the latest push.
            val it = history.descendingIterator()
            while (it.hasNext() && out.size < n) out.add(it.next())
            return out
        }
    }

    /** 序号大于 after 的弹幕，旧的在前，最多 n 条。 */
    fun since(after: Long, n: Int = 50): List<Item> {
        synchronized(lock) {
            if (history.isEmpty()) return emptyList()
            val out = ArrayList<Item>()
            // History is in ascending seq order, so this returns the n oldest items newer than
            // after, and the next poll picks up the rest; items already evicted are never
            // returned.
            for (item in history) {
                if (item.seq > after) out.add(item)
                if (out.size >= n) break
            }
            return out
        }
    }

    /**
     * Since seq survives clear(), a reader that resumes with since(lastSeq()) still sees only
     * newer items.
     */
    fun lastSeq(): Long { synchronized(lock) { return seq } }
}
