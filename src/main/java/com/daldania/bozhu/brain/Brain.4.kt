package com.daldania.bozhu.brain

import com.daldania.bozhu.audio.TtsPlayer
import com.daldania.bozhu.core.DanmuFilter
import com.daldania.bozhu.core.LiveConfig
import com.daldania.bozhu.core.Logs
import com.daldania.bozhu.core.Prefs
import java.util.Random
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This excerpt of the Brain class holds its danmu picking and reply timing, the
// persistence of seen and spoken-count records, and the arrival and welcome handling.
// Members used here but declared in other parts of the class:
//   fun lockCompose(): Boolean
//   fun sceneSig(c: LiveConfig): String
//   private fun cleanAsker(raw: String): String
//   private fun qaLine(asker: String, question: String, hit: Pair<String, String>): String
//   private fun danmuKeywords(): List<String>
//   private fun insertUrgent(step: Step)
//   private fun matchQa(text: String): Pair<String, String>?
//   fun speakFor(String, String, String, String, Boolean = false)
//   fun play(String, Int, String, String? = null, Boolean = false)
//   private class Step
class Brain {

    private val DEDUP_WINDOW_MS: Long
    private val REPLY_DEDUP_MS: Long
    private val SEEN_MAX: Int
    private val WELCOME_POOL: Int
    private val welcomeRnd = Random()
    private var spokenSigInMem: String? = null
        private val arrivals = ArrayDeque<String>() // 进场队列，最新在前
    private var lastCommentAt = 0L
    @Volatile private var lastDanmuReplyAt = 0L    // 上次真正跟读弹幕的时刻
    @Volatile private var paused = false
    @Volatile internal var running = false
        private val pendingDanmu = ArrayDeque<String>()
    private val pendingLock = Any()
    internal val composing = AtomicBoolean(false)
    private val welcomed = HashMap<String, Long>()      // 已欢迎，名字(归一化) -> 欢迎时间
    private val arrivalSeen = HashMap<String, Long>()   // 已记录进场，名字(归一化) -> 记录时间
    private val repliedSeen = HashMap<String, Long>()   // 已回过答复，发问人(归一化) -> 回复时间
    private var seenLoaded = false
        private val spokenCount = HashMap<String, Int>()
    private var spokenLoaded = false
        internal val scope: CoroutineScope
    internal val tts: TtsPlayer
        private var cfg: LiveConfig
        internal val prefs: Prefs


    private fun tickDanmu() {
        if (prefs.danmuMode != "interval") return
        if (!running || paused || tts.isSpeaking() || composing.get()) return
        val intervalMs = prefs.danmuIntervalSec.coerceIn(3, 300) * 1000L
        val now = System.currentTimeMillis()
        if (now - lastDanmuReplyAt < intervalMs) return
        val raw = pickPendingDanmu() ?: return
        lastDanmuReplyAt = now
        lastCommentAt = now
        // 弹幕常带“玩家名:内容”，拆开：内容拿去答，玩家名用于读法（可关）。
        val (extractedName, content) = DanmuFilter.split(raw)
        val authorName = if (extractedName.isNotEmpty() && prefs.readName) cleanAsker(extractedName) else ""
        val target = if (extractedName.isNotEmpty() && content.isNotEmpty()) content else raw
        Logs.sys("${intervalMs / 1000}${target.take(18)}${if (authorName.isNotEmpty()) authorName else ""}")
        // 命中本场问答稿就直接用稿子答
        val hit = if (cfg.sceneReady) matchQa(target) else null
        if (hit != null) {
            Logs.sys("挑中的弹幕命中本场问答：${target.take(14)} → 用稿子直接答${if (authorName.isNotEmpty()) authorName else ""}")
            insertUrgent(Step("", qaLine(authorName, target, hit)))
            return
        }
        // 没命中：交给 speakFor 按弹幕口播
        speakFor("comment", target, "", authorName)
    }

    /** 间隔模式：从待跟读弹幕里随机抽一条；有提问词时只从命中的里抽 */
    private fun pickPendingDanmu(): String? {
        synchronized(pendingLock) {
            if (pendingDanmu.isEmpty()) return null
            val kw = danmuKeywords()
            val pick = if (kw.isEmpty()) {
                // 没提问词：直接随机抽一条再清
                val list = pendingDanmu.toList()
                val c = list[welcomeRnd.nextInt(list.size)]
                pendingDanmu.clear()
                c
            } else {
                // 有提问词：从命中的里抽，非问题弹幕不进跟读，但剩下的短期保留等下次
                val candidates = pendingDanmu.filter { d -> kw.any { d.contains(it, ignoreCase = true) } }
                if (candidates.isEmpty()) {
                    while (pendingDanmu.size > 20) pendingDanmu.removeFirst() // 防堆积，只留 20 条
                    return null
                }
                val c = candidates[welcomeRnd.nextInt(candidates.size)]
                pendingDanmu.remove(c)
                return c  // 只删选中的，非问题的留着等下次
            }
            return pick
        }
    }


    /** 懒加载已记录名单：首次用到时才从 prefs 读 */
    private fun ensureSeenLoaded() {
        if (seenLoaded) return
        seenLoaded = true
        val now = System.currentTimeMillis()
        parseSeen(prefs.repliedSeen, repliedSeen, now, REPLY_DEDUP_MS)
        parseSeen(prefs.welcomedSeen, welcomed, now, DEDUP_WINDOW_MS)
        parseSeen(prefs.arrivalSeenStore, arrivalSeen, now, DEDUP_WINDOW_MS)
    }

    /** 解析 name|timestamp 行，丢弃过期的 */
    private fun parseSeen(store: String, into: HashMap<String, Long>, now: Long, windowMs: Long) {
        into.clear()
        if (store.isEmpty()) return
        for (line in store.split('\n')) {
            val sep = line.lastIndexOf('|')
            if (sep <= 0) continue
            val key = line.substring(0, sep)
            val ts = line.substring(sep + 1).toLongOrNull() ?: continue
            val age = now - ts
            if (age < windowMs && age >= 0) into[key] = ts
        }
    }

    private fun saveSeen(into: HashMap<String, Long>, which: Int, windowMs: Long) {
        val now = System.currentTimeMillis()
        into.entries.removeAll { now - it.value >= windowMs }
        val sb = StringBuilder()
        for (e in into.entries.sortedByDescending { it.value }.take(SEEN_MAX)) {
            val safeKey = e.key.replace('|', '/').replace('\n', ' ').replace('\r', ' ')
            if (safeKey.isEmpty()) continue
            sb.append(safeKey).append('|').append(e.value).append('\n')
        }
        try { when (which) { 0 -> prefs.repliedSeen = sb.toString(); 1 -> prefs.welcomedSeen = sb.toString(); 2 -> prefs.arrivalSeenStore = sb.toString() } } catch (e: Exception) { Logs.err("${e.message}") }
    }

    private fun seenHit(into: HashMap<String, Long>, key: String, now: Long, windowMs: Long): Boolean {
        if (key.isEmpty()) return false
        val ts = into[key] ?: return false
        val age = now - ts
        return age < windowMs && age >= 0
    }

    private fun markSeen(into: HashMap<String, Long>, key: String, now: Long, which: Int, windowMs: Long) {
        if (key.isEmpty()) return
        into[key] = now
        saveSeen(into, which, windowMs)
    }

    /** 撤销某人的回答去重记录 */
    private fun unmarkReplied(key: String) {
        if (key.isEmpty()) return
        repliedSeen.remove(key)
        saveSeen(repliedSeen, 0, REPLY_DEDUP_MS)
    }

    /** 同步本场已读次数：场景签名变了就清零 */
    private fun syncSpokenCount(c: LiveConfig) {
        val sig = sceneSig(c)
        if (spokenLoaded && spokenSigInMem == sig) return
        synchronized(spokenCount) {
            if (!spokenLoaded || prefs.spokenCountSig != sig) {
                spokenCount.clear()
                if (prefs.spokenCountSig == sig) {
                    for (line in prefs.spokenCountStore.split('\n')) {
                        val sep = line.lastIndexOf('|')
                        if (sep <= 0) continue
                        val name = line.substring(0, sep)
                        val n = line.substring(sep + 1).toIntOrNull() ?: continue
                        if (n > 0 && name.isNotEmpty()) spokenCount[name] = n
                    }
                } else {
                    prefs.spokenCountSig = sig     // 记下新签名，并清空旧场景的计数
                    prefs.spokenCountStore = ""
                }
            }
            spokenSigInMem = sig
            spokenLoaded = true
        }
    }

    private fun persistSpokenCount() {
        if (!spokenLoaded) return
        try {
            val sb = StringBuilder()
            synchronized(spokenCount) {
                for ((name, n) in spokenCount) if (n > 0) sb.append(name).append('|').append(n).append('\n')
            }
            prefs.spokenCountStore = sb.toString()
        } catch (e: Exception) { Logs.err("${e.message}") }
    }


    /** 记录进场 */
    fun onArrival(name: String) {
        if (name.isBlank()) return
        val now = System.currentTimeMillis()
        ensureSeenLoaded()
        val key = cleanAsker(name).ifEmpty { name.trim() }
        synchronized(arrivalSeen) {
            // 清洗后判重：同一人反复进场不重复入队
            if (seenHit(arrivalSeen, key, now, DEDUP_WINDOW_MS)) return
            markSeen(arrivalSeen, key, now, 2, DEDUP_WINDOW_MS)
        }
        synchronized(arrivals) {
            if (!arrivals.contains(name)) { arrivals.addFirst(name); while (arrivals.size > 20) arrivals.removeLast() }
        }
        Logs.sys("$name")
    }

    /**
     * 取一个“还没欢迎过”的玩家名（队首新人池 + 其余里随机抽 2 个）。
     * @return 挑中的玩家名，没有可欢迎的返回 null
     */
    private fun pickWelcomeName(): String? {
        val snapshot = synchronized(arrivals) { arrivals.toList() }
        if (snapshot.isEmpty()) return null
        val now = System.currentTimeMillis()
        ensureSeenLoaded()
        val pool = (snapshot.take(WELCOME_POOL) + snapshot.drop(WELCOME_POOL).shuffled().take(2)).distinct()
        // 去重：窗口期内欢迎过的不再抽中
        val candidates = pool.filter { n ->
            val key = cleanAsker(n).ifEmpty { n.trim() }
            !seenHit(welcomed, key, now, DEDUP_WINDOW_MS)
        }
        if (candidates.isEmpty()) return null
        return candidates[welcomeRnd.nextInt(candidates.size)]
    }

    /** 口播欢迎某人 */
    private fun speakWelcome(name: String) {
        val cleanName = cleanAsker(name)
        if (!lockCompose()) return
        // 按清洗后的名字记已欢迎，与 pickWelcomeName 的判重一致
        markSeen(welcomed, cleanAsker(name).ifEmpty { name.trim() }, System.currentTimeMillis(), 1, DEDUP_WINDOW_MS)
        val tpl = listOf(
            "$cleanName",
            "$cleanName",
            "$cleanName",
            "$cleanName"
        )
        val msg = tpl[welcomeRnd.nextInt(tpl.size)]
        scope.launch { play(msg, 0, "welcome") }
    }

}
