package com.daldania.bozhu.brain

import android.os.Handler
import android.os.Looper
import com.daldania.bozhu.core.LiveConfig
import com.daldania.bozhu.core.Logs
import com.daldania.bozhu.core.Prefs
import com.daldania.bozhu.net.Api
import java.io.File
import java.util.Calendar
import java.util.LinkedList
import java.util.Random
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 自动口播大脑：按剧本节拍逐格准备要念的话，并在后台排队合成音频。
 */
class Brain(internal val prefs: Prefs) {
    /**
     * With SupervisorJob, one failed launch does not cancel the batch or prefetch jobs running
     * alongside it.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val main = Handler(Looper.getMainLooper())
    internal val composing = AtomicBoolean(false)  // 正在生成话术

    @Volatile internal var running = false
    private var cfg = LiveConfig()
    internal var sessionId = 0

    /** 口播剧本：槽位序列。 */
    private val program = ArrayList<Step>()
    private var programPos = 0
    @Volatile internal var chainActive = false      // 连播进行中
    @Volatile internal var speakingSlot = 0
    private var lastTimeAt = 0L
    private val TIME_GAP_MS = 0L                    // 时间播报最小间隔
    private val TIME_FRESH_MS = 0L                  // time格算出多久还算"准"，否则念到它时现算
    private val welcomeRnd = Random()
    private var lastTimeLine = 0                    // 时间句上一句用的模板，避免连续重复
    @Volatile private var ttsSkipServerUntil = 0L   // 在这之前云端合成暂停
    private var warmDone = false                    // 开播预热只跑一次

    // 已念过几轮（按原话归一化计数）。持久化，重启不丢。
    private val spokenCount = HashMap<String, Int>()
    // 原话(归一化) → 批次 → 该批改写好的句子
    private val batchPool = HashMap<String, HashMap<Int, ArrayList<String>>>()
    // 原话(归一化) → 正在攒的批次
    private val batchLoading = HashMap<String, HashSet<Int>>()

    // 预合成好的音频：文字 → 文件
    internal val prefetched = object : LinkedHashMap<String, File>() {}
    // 排队合成：只攒，不阻塞口播；后台一份一份合成。
    // 只起一个 worker 顺着串行吃队列。
    private val prefetchQueue = LinkedList<String>()
    private val prefetchInflight = HashSet<String>()
    private val prefetchWorking = AtomicBoolean(false)

    /**
     * 把一个槽位的文字准备好：
     *   - time 格：为空或过期才重新算时间句，
     *   - 话语格：还没有文字时按已念过的轮数选一句（见 pickText）。
     *   - 第一次用到这格时给原话的轮数+1，并记下这是第几轮。
     */
    private fun materialize(s: Step): String {
        if (s.kind == "time") {
            val now = System.currentTimeMillis()
            if (s.final.isEmpty() || now - s.bornAt > TIME_FRESH_MS) {
                s.final = timeLine()
                s.bornAt = now
            }
        } else if (s.final.isEmpty()) {
            // The count is read before this step's own increment below. On a line's first round
            // seen is 0, so variantOf returns "" and reword is used.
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
        if (seen <= 0) return ""
        val map = cfg.sceneVariants
        if (map.isEmpty()) return ""
        val key = normText(raw)
        for (list in map) {
            if (list.size >= 2 && normText(list[0]) == key) {
                // 第1条是原话，从第2条起轮着用
                val m = list.size - 1
                // Variant example: a list holding the original plus 3 rewrites gives m = 3, so
                // seen = 1, 2, 3 read entries 1, 2, 3, and seen = 4 wraps back to entry 1.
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
        if (cfg.lineEvo) return raw
        val n = cfg.rewriteEveryN
        if (n <= 0 || seen < n) return variantOf(raw, seen).ifEmpty { reword(raw) }
        // The branch above already returned for seen < n, so batch is at least 1 here. For n = 3
        // and seen = 7 this reads batch 2, position 1.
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
        val key = normText(raw)
        if (key.isEmpty() || n <= 0) return
        // The pool check and the in-flight mark happen under one lock. Writes hold both locks, so
        // a batch is never seen as neither stored nor loading, and it is never launched twice.
        synchronized(batchLoading) {
            val existed = batchPool[key]
            if (existed != null && existed.containsKey(gen)) return      // 这批已攒好
            val flying = batchLoading.getOrPut(key) { HashSet() }
            if (!flying.add(gen)) return                  // 这批正在攒
        }
        scope.launch {
            val result = ArrayList<String>()
            val avoid = ArrayList(recentTexts())
            for (i in 0 until n) {
                // On a failed call the loop stops, and whatever was collected so far is still
                // stored.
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
                    // An empty result is stored too, so ensureBatch will not launch this batch
                    // again. batchText then returns "" and pickText falls back to reword.
                    gens[gen] = result
                    // 只留这批和上一批
                    gens.keys.filter { it < gen - 1 }.forEach { gens.remove(it) }
                }
                if (result.isEmpty()) {
                    Logs.sys("第${gen + 1}批话术没生成出来，先用本地说法顶着：" + raw.take(14) + "…")
                } else {
                    Logs.sys("第${gen + 1}批话术备好（${result.size}句）：" + raw.take(14) + "…")
                }
                // The batch is unmarked only after it is stored, and both happen under the
                // batchLoading lock.
                batchLoading[key]?.remove(gen)
            }
        }
    }

    /** 时间句：四种说法随机取，不和上一句用同一种。 */
    private fun timeLine(): String {
        val now = Calendar.getInstance()
        val hour = now.get(Calendar.HOUR_OF_DAY)
        val minute = now.get(Calendar.MINUTE)
        // Examples: minute 0 gives "整", minute 5 gives "零5", minute 25 gives "25".
        val mm = if (minute == 0) "整" else if (minute < 10) "零$minute" else minute.toString()
        val hm = "$hour 点$mm 分"
        val lines = arrayOf(
            "给大家报个时间，这会儿 $hm。",
            "时间来到 $hm，还在看的家人跟上。",
            "这会儿 $hm 了，喜欢别犹豫，直接拍。",
            "现在 $hm，刚刷到的家人先听我讲两句。")
        var idx = welcomeRnd.nextInt(4)
        if (idx == lastTimeLine) {
            // Moving to the next template is enough to avoid a repeat; 3 wraps to 0.
            idx = (idx + 1) % 4
        }
        lastTimeLine = idx
        return lines[idx]
    }

    /**
     * 按剧本节拍播下一个槽位。遇「主播正在说话」就停下。
     */
    internal fun chainNext() {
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
        // If the program is exhausted with no spoken text, the chain stops and composing is
        // cleared.
        if (text.isBlank()) { chainActive = false; composing.set(false); return }
        // lineEvo 开时记下正在播的槽位
        speakingSlot = if (cfg.lineEvo) slot else -1
        prefetchAhead()                                // 排队合成后面几句
        // programPos was already advanced past the chosen step.
        val ptag = stepName(programPos - 1)            // 已 +1，减回来才是这句
        Logs.sys("本场话术：" + ptag + " · " + text)
        play(text, 0, "silence", ptag, true)
    }

    private fun prefetchAhead() {
        if (cfg.ttsMode == "device") return          // 不过服务器，排队合成也无从谈起
        val busy = System.currentTimeMillis() < ttsSkipServerUntil
        // 开播第一次排队前，单起一轮预热（只一次）。
        if (!warmDone && !busy) {
            warmDone = true
            main.postDelayed({
                try {
                    // running is checked again because the broadcast may have stopped during the
                    // 1.5 s delay.
                    if (running) warmAhead()
                } catch (e: Exception) {
                    Logs.err("开播预热失败：" + (e.message ?: e.javaClass.simpleName))
                }
            }, 1500L)
        }
        // 云端合成暂停期间不排队，否则排紧跟的后两格（时间格除外）。
        val limit = if (busy) 1 else 3
        // With limit 1 the loop runs no iterations, so nothing is queued.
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
        var n = 0
        for (i in (programPos + 1) until minOf(program.size, programPos + 1 + 12)) {
            if (program[i].kind == "time") continue
            val t = materialize(program[i]); if (t.isNotBlank()) { schedulePrefetch(t); n++ }
        }
        if (n > 0) Logs.sys("开播预热：已排队 $n 句云端音频，边播边烤（不再等念到才合成）")
    }

    /** 排队预合成：后台慢慢合，不卡播。 */
    private fun schedulePrefetch(t: String) {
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
        // Only the caller that flips false to true starts a worker, so the queue is consumed
        // serially.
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
                // The flag is cleared before the queue is checked again. An item queued after the
                // loop found the queue empty would otherwise see the worker as busy and never be
                // synthesized.
                if (synchronized(prefetchQueue) { prefetchQueue.isNotEmpty() }) ensurePrefetchWorker()
                return@launch
            } catch (e: Throwable) {
                prefetchWorking.set(false)
                if (synchronized(prefetchQueue) { prefetchQueue.isNotEmpty() }) ensurePrefetchWorker()
                throw e
            }
            // Same reset and re-check as the error paths, so an item added just before the loop
            // exits is still picked up.
            prefetchWorking.set(false)
            if (synchronized(prefetchQueue) { prefetchQueue.isNotEmpty() }) ensurePrefetchWorker()
        }
    }

}
