package com.daldania.bozhu.brain

import com.daldania.bozhu.audio.TtsPlayer
import com.daldania.bozhu.core.DanmuFilter
import com.daldania.bozhu.core.LiveConfig
import com.daldania.bozhu.core.Logs
import com.daldania.bozhu.core.Prefs
import java.util.Locale
import java.util.Random
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayDeque

// This file holds one section of the Brain class: the live chat reply flow,
// covering ask intros, question matching, topic tracking, the pending queues,
// and the sentence-end interleaving. The rest of the class lives in other files.
class Brain(
    internal val tts: TtsPlayer,
    internal val prefs: Prefs
) {
    /** 是否在运行 */
    @Volatile internal var running = false

    @Volatile private var paused = false

    /* ============ 场景稿语音链 ============ */
    @Volatile internal var chainActive = false

    /** 主播正在说话 */
    @Volatile private var hostTalking = false

    internal var turnSeq = 0

    private var cfg: LiveConfig

    private var lastCommentAt = 0L
    private var lastTimeAt = 0L
    private val TIME_GAP_MS: Long
    private val REPLY_COOLDOWN_MS: Long
    private val REPLY_URGENT_GAP_MS: Long
    private var lastWelcomeAt = 0L
    private val WELCOME_COOLDOWN: Long
    private val welcomeRnd = Random()

    private val pendingDanmu = ArrayDeque<String>()
    private val pendingLock = Any()
    private val pendingReply = ArrayDeque<String>()

    /* ============ 话题模式：听众反复问同一件事 → 主动专门讲一段 ============ */
    /** 某个话题出现了几次 */
    private val topicHits = HashMap<String, Int>()
    /** 该话题的原话样本（去重、最多3条） */
    private val topicSamples = HashMap<String, ArrayDeque<String>>()
    /** 提问的人 */
    private val topicUsers = HashMap<String, MutableSet<String>>()
    /** 本轮已讲过的话题（只讲一次） */
    private val topicDone = HashSet<String>()
    private val topicLock = Any()

    /** 一轮开口词 */
    private val TURN_OPENERS: Array<String>

    /** 带货/违规话术特征词 */
    private val SELLING_WORDS: Array<String>

    /** 正在组稿（此时不插话题） */
    internal val composing = AtomicBoolean(false)

    /* ============ 场景稿问答：听众提问命中就用写好的回答 ============ */
    /** 最近的听众提问 */
    internal class RecentAsk(val who: String, val what: String, val at: Long) { var qaUsed = false }
    private val recentAsks = ArrayList<RecentAsk>()
    private val ASK_QA_MIN_MS: Long   // 问完到拿稿回复的最短间隔
    private val ASK_QA_MAX_MS: Long   // 超过这个间隔视为过期

    /** 随机挑一句闲聊回应，有昵称时先点名致谢 */
    private fun chitChatLine(asker: String): String {
        val lines = arrayOf(
            "在呢在呢，欢迎来到直播间，先点个关注不迷路~",
            "来啦，坐稳了，咱们正在讲重点，别划走哈",
            "感谢支持！觉得有用给主播扣个1",
            "哈哈欢迎欢迎，有什么想问的打在公屏上",
            "在的在的，刚进来的家人先关注一下，马上讲干货",
            "谢谢捧场，人多热闹，主播更有劲儿了"
        )
        val base = lines[welcomeRnd.nextInt(lines.size)]
        return if (asker.isNotEmpty()) "谢谢${asker}，$base" else base
    }

    /**
     * 给回答开头补上提问归属：有昵称就点名，没有就用"有家人问"。
     * 提问不宜复述（questionBad 或含禁词）时只补归属，不复述原问题。
     */
    internal fun ensureAskIntro(text: String, asker: String, question: String, questionBad: Boolean = false): String {
        val body = text.trim()
        if (body.isEmpty()) return body
        var who = "有家人"
        if (!questionBad && !hasBannedWord(question)) {
            if (asker.isNotEmpty() && body.contains(asker)) return body
            if (asker.isNotEmpty()) {
                // 开头几个字里的泛称换成真实昵称
                for (generic in arrayOf("有家人", "有朋友", "有观众", "这位家人", "有人")) {
                    val at = body.indexOf(generic)
                    // Only a generic term that starts within the first 7 characters is swapped,
                    // and only the first one found in this array order. For example, "有家人问价格"
                    // becomes "<asker>问价格".
                    if (at in 0 until 7) return body.substring(0, at) + asker + body.substring(at + generic.length)
                }
            }
            // If the first 14 characters already carry a "问，"-style attribution, the body is
            // returned unchanged so the asker is not announced twice.
            val head = body.take(14)
            if (head.contains("问，") || head.contains("问：") || head.contains("问,") ||
                head.contains("问:") || head.contains("问的")) return body
            val ask = cleanAsk(question)
            if (ask.isEmpty()) return body
            val normBody = normText(body)
            val normAsk = normText(ask)
            // 回答里已经复述了问题，就不再重复问题原文
            val echoed = normAsk.length >= 4 && normBody.contains(normAsk.take(6))
            if (asker.isNotEmpty()) who = asker
            return if (echoed) "${who}问，$body" else "${who}问，$ask。$body"
        }
        // On this path the question is never quoted back; only the asker name or "有家人" is added in
        // front.
        if (asker.isNotEmpty()) who = asker
        if (asker.isNotEmpty() && body.contains(asker)) return body
        return "${who}问，$body"
    }

    /** 挑一条在时间窗内、能命中本场问答的真实提问，用稿子作答 */
    private fun pickLiveAsk(): String? {
        val now = System.currentTimeMillis()
        synchronized(recentAsks) {
            for (ra in recentAsks) {
                if (ra.qaUsed) continue
                val age = now - ra.at
                // An ask is only answered between ASK_QA_MIN_MS and ASK_QA_MAX_MS after it
                // arrived. Younger asks are retried on a later call, and older ones are skipped
                // for good.
                if (age < ASK_QA_MIN_MS || age > ASK_QA_MAX_MS) continue
                val hit = matchQa(ra.what) ?: continue
                // 反错配：原文与命中答库问题的二字组重叠率不足 40% 时跳过
                if (!qaFit(ra.what, hit.first)) continue
                // Marked while still under the recentAsks lock, so each ask is answered from the
                // scene script at most once.
                ra.qaUsed = true
                Logs.sys("弹幕回复改用真实提问：${ra.who.ifEmpty { "（无昵称）" }} · ${ra.what.take(16)}")
                return qaLine(ra.who, ra.what, hit)
            }
            return null
        }
    }

    /** 原文与稿子问句的二字滑窗重叠率是否达到 40% */
    private fun qaFit(ask: String, qa: String): Boolean {
        val a = normText(ask); val q = normText(qa)
        // Questions shorter than 4 normalized characters never fit, so very short lines cannot
        // match by chance.
        if (a.length < 2 || q.length < 4) return false
        var hit = 0
        // This counts the question's two-character windows that also appear in the ask. A
        // 6-character question has 5 windows, so 2 hits give 2*100/5 = 40 and pass, while 1 hit
        // gives 20 and fails.
        for (i in 0 until q.length - 1) if (a.contains(q.substring(i, i + 2))) hit++
        return hit * 100 / (q.length - 1) >= 40
    }

    /** 内容词→话题归类 */
    private val TOPIC_WORDS: List<Pair<String, List<String>>>

    /** 找出文本所属话题；命中多个关键词时取最长的那个 */
    private fun topicOf(text: String): Pair<String, String>? {
        val lower = text.lowercase(Locale.ROOT)
        var best: Pair<String, String>? = null
        var bestLen = 0
        for ((topic, words) in TOPIC_WORDS) {
            for (word in words) {
                // The strict > means the longest matching word wins. On equal length, the first
                // word found is kept.
                if (word.length > bestLen && lower.contains(word)) {
                    best = Pair(topic, word)
                    bestLen = word.length
                }
            }
        }
        return best
    }

    /** 累计话题命中次数、提问人和原话样本 */
    private fun noteTopic(content: String, asker: String) {
        if (!prefs.topicMode) return
        val topic = topicOf(content)?.first ?: return
        synchronized(topicLock) {
            // Once a topic has been spoken about, its counts, askers and samples stop growing
            // until resetTopics.
            if (topic in topicDone) return
            topicHits[topic] = (topicHits[topic] ?: 0) + 1
            if (asker.isNotEmpty()) topicUsers.getOrPut(topic) { HashSet() }.add(asker)
            val samples = topicSamples.getOrPut(topic) { ArrayDeque() }
            val s = content.take(24)
            // Samples are the first 24 characters of a line, deduplicated and capped at 3.
            if (s.isNotEmpty() && !samples.contains(s) && samples.size < 3) samples.addLast(s)
        }
    }

    /** 扫话题：找到达阈值且未讲过的话题就专门讲一段 */
    private fun maybeTopic(): Boolean {
        if (!prefs.topicMode) return false
        if (!running || paused || tts.isSpeaking() || composing.get()) return false
        val threshold = prefs.topicThreshold.coerceIn(2, 20)
        val topic: String; val count: Int; val users: Int; val samples: List<String>
        synchronized(topicLock) {
            var pick: String? = null; var pickCount = 0
            for ((t, c) in topicHits) {
                // HashMap order is unspecified, so when several topics are over the threshold, the
                // one picked is not necessarily the most asked.
                if (c >= threshold && t !in topicDone) { pick = t; pickCount = c; break }
            }
            val t = pick ?: return false
            // Marked done inside the lock, so two concurrent calls cannot both speak the same
            // topic.
            topicDone += t
            topic = t; count = pickCount
            users = topicUsers[t]?.size ?: 0
            samples = topicSamples[t]?.toList() ?: emptyList()
        }
        val refs = if (samples.isEmpty()) "" else "，原话：" + samples.joinToString("、") { "「$it」" }
        val note = "大家都在反复问「$topic」（${count} 次）$refs"
        Logs.sys("「${topic}」已被问 ${count} 次（${users} 人）→ 专门讲一段")
        // This restarts the reply cooldown, so the pending-reply queue waits its gap after a topic
        // segment.
        lastCommentAt = System.currentTimeMillis()
        speakFor("topic", note, "topic")
        return true
    }

    /** 清空话题统计并复位轮次计数 */
    private fun resetTopics() {
        synchronized(topicLock) { topicHits.clear(); topicSamples.clear(); topicUsers.clear(); topicDone.clear() }
        turnSeq = 0
    }

    /** 句首六个字里有一轮开口词 */
    internal fun hasTurnOpener(text: String): Boolean {
        val head = text.trim().take(6)
        if (head.isEmpty()) return false
        return TURN_OPENERS.any { head.contains(it) }
    }

    /** 话术特征词命中（带货/违规）。 */
    internal fun looksLikeSelling(text: String): Boolean {
        if (text.isEmpty()) return false
        return SELLING_WORDS.any { text.contains(it) }
    }

    /** 从设置里解析弹幕关键词列表 */
    private fun danmuKeywords(): List<String> =
        prefs.danmuKeywords.split(',', '，', '、', ' ', '\n').map { it.trim() }.filter { it.isNotEmpty() }

    /** 同句反复弹幕只排一份，避免队列被刷屏；最多 40 条，满了丢最旧的 */
    private fun enqueueDanmu(text: String) {
        synchronized(pendingLock) {
            if (pendingDanmu.contains(text)) return
            // When the queue is full at 40, the oldest line is dropped before the new one is
            // added.
            if (pendingDanmu.size >= 40) pendingDanmu.removeFirst()
            pendingDanmu.addLast(text)
        }
    }

    /** 加入待回复队列：同句只排一份，最多 40 条，满了丢最旧的 */
    private fun enqueueReply(text: String) {
        synchronized(pendingLock) {
            if (pendingReply.contains(text)) return
            if (pendingReply.size >= 40) pendingReply.removeFirst()
            pendingReply.addLast(text)
        }
    }

    private fun dequeueReply(): String? = synchronized(pendingLock) {
        if (pendingReply.isNotEmpty()) pendingReply.removeFirst() else null
    }

    /** 待回复队列有没有人等 */
    private fun hasPendingReply() = synchronized(pendingLock) { pendingReply.isNotEmpty() }

    /**
     * 待回复队列的消费：冷却够了就取一条；本场稿命中就用写好的稿子直接接，
     * 否则交给助播接话。urgent=用更短的间隔。
     */
    private fun consumePendingReplyIfIdle(now: Long, urgent: Boolean = false): Boolean {
        val gap = if (urgent) REPLY_URGENT_GAP_MS else REPLY_COOLDOWN_MS
        // The gap must be strictly exceeded. For example, with a gap of 3000 ms, a call exactly
        // 3000 ms after the last comment still waits.
        if (!hasPendingReply() || now - lastCommentAt <= gap) return false
        var raw = dequeueReply() ?: return false
        // The cooldown restarts as soon as an item is taken, even if that item then turns out
        // empty and false is returned.
        lastCommentAt = now
        // 队列项拆出昵称和原话
        val (n1, q1) = DanmuFilter.split(raw)
        val asker = if (n1.isNotEmpty() && prefs.readName) cleanAsker(n1) else ""
        // The question text is used alone only when the split yields both a name and a question;
        // otherwise the whole line is kept.
        if (n1.isNotEmpty() && q1.isNotEmpty()) raw = q1
        if (raw.isEmpty()) return false
        val hit = if (cfg.sceneReady) matchQa(raw) else null
        if (hit != null) {
            Logs.sys("待回复队列命中本场问答：${raw.take(14)} → 用稿子直接答${if (asker.isNotEmpty()) "（点名 $asker）" else ""}")
            insertUrgent(Step("qa", qaLine(asker, raw, hit)))
            return true
        }
        Logs.sys("消费待回复队列弹幕：${raw.take(20)} → 助播接话回复${if (asker.isNotEmpty()) "（点名 $asker）" else ""}")
        speakFor("comment", raw, "qa", asker)
        return true
    }

    /**
     * 句末穿插：依次尝试待回复队列、点名欢迎、报时。
     * 返回 true=本次句末已被消费。
     */
    internal fun sentenceEndInterleave(now: Long): Boolean {
        if (!running || paused || !cfg.autoStart) return false
        if (hostTalking) return false  // 主播在说话时不插
        // Order matters: waiting replies come before welcomes, and welcomes come before the time
        // announcement. Only one of them runs per sentence end.
        if (consumePendingReplyIfIdle(now, urgent = true)) return true
        if (now - lastWelcomeAt > WELCOME_COOLDOWN) {
            pickWelcomeName()?.let {
                lastWelcomeAt = now
                speakWelcome(it)
                Logs.sys("句末立即欢迎：${cleanAsker(it)}")
                return true
            }
        }
        if (now - lastTimeAt >= TIME_GAP_MS) {
            val text = timeLine()
            if (text.isNotBlank()) {
                Logs.sys("句末插播报时：$text")
                // Only the direct-play branch stamps lastTimeAt here; the queued step leaves it
                // unchanged.
                if (chainActive) insertUrgent(Step("time", text))  // 语音链进行中则插队
                else { lastTimeAt = System.currentTimeMillis(); play(text, 0, "time") }
                return true
            }
        }
        return false
    }

}
