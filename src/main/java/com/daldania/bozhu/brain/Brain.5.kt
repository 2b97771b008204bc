package com.daldania.bozhu.brain

import com.daldania.bozhu.audio.TtsPlayer
import com.daldania.bozhu.audio.VoiceGate
import com.daldania.bozhu.core.DouyinAction
import com.daldania.bozhu.core.LiveConfig
import com.daldania.bozhu.core.Logs
import com.daldania.bozhu.core.Prefs
import com.daldania.bozhu.net.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Random
import java.util.concurrent.atomic.AtomicBoolean

/*
 * This file holds one section of the Brain class: the part that decides what the
 * assistant says next, walks through the prepared show program, and rewrites lines
 * that have been repeated. Members used here but declared in other sections:
 *
 * fun lockCompose(): Boolean
 * private fun triggerCn(t: String): String
 * private fun hostBlocks(): Boolean
 * private fun isChitChat(s: String): Boolean
 * private fun chitChatLine(asker: String): String
 * private fun pickLiveAsk(): String?
 * private fun variantOf(raw: String, seen: Int): String
 * private fun ensureBatch(raw: String, gen: Int, n: Int)
 * fun chainNext()
 * private fun reword(t: String): String
 * private fun localScript(preferCategory: String?): String   (preferCategory has a default)
 * private fun normText(t: String): String
 * private fun recentTexts(): List<String>
 * fun play(text: String, mode: Int, trigger: String, label: String, barge: Boolean)   (label and barge have defaults)
 * private class Step(kind: String, raw: String, index: Int)   (index has a default; final and rewriting are writable)
 */
class Brain(
    private val prefs: Prefs,
    private val gate: VoiceGate,
    private val tts: TtsPlayer,
    private val scope: CoroutineScope,
) {
    private var cfg = LiveConfig()
    @Volatile private var running = false
    private var sessionId: Int = 0


    @Volatile private var gateOn = false

    /** 收到主播语音 / 识别字幕。 */
    fun onHostText(text: String, fromHost: Boolean) {
        if (text.isBlank()) return
        if (fromHost) Logs.speech(text) else Logs.host(text)
        // 主播亲口说话才算「有人在」
        if (fromHost && gateOn) gate.confirmHuman()

        // 亲口说了抖音指令 → 交给界面服务点抖音控件
        if (fromHost && DouyinAction.fromHost(text)) {
            Logs.sys("语音指令已登记 → 交给界面服务点抖音控件")
            return
        }

        // 关键词触发（主播原话）→ 触发销售话术
        val lower = text.lowercase()
        for (kw in cfg.triggers) {
            if (lower.contains(kw.word.lowercase())) {
                val last = keywordCache[kw.word] ?: 0L
                // Returns rather than breaks, so a keyword still cooling down also stops any later
                // keywords from matching. Cooldown is in seconds and tracked per keyword.
                if (System.currentTimeMillis() - last < kw.cooldown * 1000L) return
                // The timestamp is refreshed even when speech is skipped below, which restarts the
                // cooldown.
                keywordCache[kw.word] = System.currentTimeMillis()
                Logs.sys("命中触发词「${kw.word}」")
                if (!tts.isSpeaking && !composing.get()) {
                    speakFor("keyword", "", "selling")
                }
                break
            }
        }
    }

    /** 手动介入：插话 / 换话题。 */
    fun manual(slot: String) {
        // Stops current speech first so speakFor's isSpeaking check does not drop a manual
        // request.
        if (tts.isSpeaking) tts.stopSpeaking(false) // 手动=打断
        val trigger = when (slot) {
            "qa" -> "comment"
            "idle" -> "silence"
            else -> "keyword"
        }
        // qa 按弹幕回复，idle 按冷场，其余按关键词
        speakFor(trigger, "", slot)
    }

    private val composing = AtomicBoolean(false)
    @Volatile private var speakEpoch = 0 // 与请求发起时不同则结果作废
    @Volatile private var chainActive = false // 当前是否在按本场话术连播
    private val program = ArrayList<Step>() // 本场预排程序：顺序口播
    private var programPos = 0
    private var pointPos = 0
    private var qaPos = 0
    private var interactPos = 0
    private var welcomeIdx = -1
    private val welcomeRnd = Random()

    private var lastSpeakAt = 0L // 上次开口的时刻（ms）
    private val spokenCount = java.util.HashMap<String, Int>() // 各词条说过几遍
    private var keywordCache = HashMap<String, Long>()

    fun speakFor(trigger: String, question: String, slot: String, asker: String = "", barge: Boolean = false) {
        if (!running) { Logs.sys("还没开始助播"); return }
        // 主播正在说话时，除接话外一律让路
        if (hostBlocks() && trigger != "turn_take") {
            // Stops chained playback so the program does not resume over the host. turn_take is
            // exempt because it exists to answer the host.
            chainActive = false
            Logs.sys("主播正在说话，这次「${triggerCn(trigger)}」先让路")
            return
        }
        // 上一句还在播：不插话就丢弃这次，插话则打断它
        if (tts.isSpeaking) {
            if (!barge) {
                if (trigger == "comment") Logs.sys("正准备回复弹幕，但上一句还没播完，先放弃这条")
                return
            }
            chainActive = false
            tts.stopSpeaking(false)
            lastSpeakAt = System.currentTimeMillis()
            Logs.sys("插话：打断当前播报，让话头给这条触发（${triggerCn(trigger)}）")
        }
        // 已有一句在出稿：不插话就丢弃这次，插话则抢过出稿锁
        if (!lockCompose()) {
            if (!barge) {
                if (trigger == "comment") Logs.sys("正准备回复弹幕，但上一句还在出稿，先放弃这条")
                return
            }
            // A barge clears another caller's compose lock before retrying. If the retry still
            // fails, the request is dropped.
            composing.set(false)
            if (!lockCompose()) {
                if (trigger == "comment") Logs.sys("出稿锁冲突，放弃这条弹幕回复")
                return
            }
        }
        // 寒暄类弹幕直接本地回复
        if (trigger == "comment" && isChitChat(question)) {
            val line = chitChatLine(asker)
            Logs.sys("弹幕寒暄本地回复（${question.take(12)}）：$line")
            play(line, 0, trigger)
            return
        }

        val fresh =
            if (trigger == "turn_take") Logs.turnTakeText(12)
            else Logs.recentHostText(cfg.ctxSeconds)
        // turn_take 但最近无主播原话 → 不接
        if (trigger == "turn_take" && fresh.isBlank()) {
            // The compose lock was already taken above, so it must be released before returning.
            composing.set(false)
            chainActive = false
            Logs.sys("没听清主播刚说什么，这一轮不接话（不拿旧稿顶上）")
            return
        }
        if (trigger == "turn_take" && fresh.isNotBlank()) {
            Logs.sys("接话：顺着主播刚才说的接 ——「${fresh.take(14)}」")
        }

        // 冷场/开场：场景就绪按本场话术连播，否则先轮播本地话术库
        if (trigger == "silence" || trigger == "opening") {
            if (cfg.sceneReady) {
                // Only an opening rebuilds the program from step one. Silence continues from
                // programPos.
                if (trigger == "opening") resetProgram()
                chainActive = true
                Logs.sys("按本场话术连播（第 ${programPos + 1} 步：${stepName(programPos)}）")
                chainNext()
                return
            }
            if (cfg.scripts.isNotEmpty()) {
                // 开场优先取开场类话术
                val line = localScript(if (trigger == "opening") "opening" else null)
                if (line.isNotEmpty()) {
                    Logs.sys("轮播本厂话术库（${line.length}字）")
                    play(line, 0, trigger)
                    return
                }
            }
            // 没有可用的本地话术时交给模型出稿
        }

        val mine = recentTexts()
        // turn_take 用接话稿，其它用最近主播原话
        val ctxText = fresh
        val isTurnTake = trigger == "turn_take"
        // Captured before the coroutine starts. Results are discarded if speakEpoch changes while
        // the request is in flight.
        val epoch = speakEpoch
        scope.launch {
            speakRound(isTurnTake, trigger, ctxText, question = question, mine = mine, askerName = asker, epoch = epoch)
        }
        return
    }

    /**
     * 模型没给出可用话术时改播话术库；话术库也为空则这轮不说。
     */
    private fun playFallback(reason: String, epoch: Int = speakEpoch) {
        // 过时的请求直接丢弃，只解开出稿锁
        if (epoch != speakEpoch) { composing.set(false); return }
        // A stale epoch only releases the lock. It never plays and never touches lastSpeakAt.
        val fallback = localScript()
        if (fallback.isEmpty()) {
            Logs.sys("没有可用话术（${reason}，话术库为空），这轮不说")
            // Releasing the lock and stamping lastSpeakAt makes the empty round count as a
            // finished turn.
            composing.set(false)
            lastSpeakAt = System.currentTimeMillis()
            return
        }
        Logs.sys("模型没给出可用话术（${reason}），改播话术库")
        play(fallback, 0, "silence", "话术库")
    }

    private fun stepName(pos: Int): String = when (program.getOrNull(pos)?.kind) {
        "qa" -> "弹幕回复"
        "open" -> "开场"
        "time" -> "报时"
        "guide" -> "引导"
        "point" -> "优点讲解"
        "interact" -> "互动"
        "welcome" -> "欢迎进场"
        else -> "-"
    }

    private fun resetProgram() {
        program.clear()
        programPos = 0
        pointPos = 0
        qaPos = 0
        interactPos = 0
        welcomeIdx = -1
    }

    private val programLeft get() = program.size - programPos

    private fun ensureProgram() {
        var guard = 0
        // Keeps at least 8 unplayed steps queued. Every round adds at least a "time" step, so the
        // loop ends, and the guard caps one call at 12 rounds. Only the very first round on an
        // empty, unstarted program gets the full opening layout.
        while (programLeft < 8 && guard++ < 12) pushRound(first = program.isEmpty() && programPos == 0)
        rewriteAhead()
    }

    /**
     * 给还没播到、已说过的词条提前换说法：说够 rewriteEveryN 遍就批量改写，
     * 否则先找同义版本，找不到再请模型改写。
     */
    private fun rewriteAhead() {
        if (!running) return
        if (cfg.lineEvo) return
        val size = program.size
        for (idx in programPos until size) {
            val step = program[idx]
            if (step.kind == "time") continue
            if (step.final.isNotEmpty() || step.rewriting) continue
            val seen = synchronized(spokenCount) { spokenCount[normText(step.raw)] ?: 0 }
            if (seen <= 0) continue
            val everyN = cfg.rewriteEveryN
            // seen / everyN numbers the batch generation: with everyN 3 and seen 7, generation 2
            // is requested.
            if (everyN > 0 && seen >= everyN) {
                ensureBatch(step.raw, seen / everyN, everyN)
            } else {
                val variant = variantOf(step.raw, seen)
                if (variant.isNotEmpty()) {
                    step.final = variant
                    Logs.sys("换同义版本(${step.kind})：${variant.take(18)}…")
                } else {
                    // Marks the step so later passes skip it while the rewrite request is still
                    // running.
                    step.rewriting = true
                    val src = step.raw
                    val recent = recentTexts()
                    scope.launch {
                        var line = try {
                            Api.rewrite(prefs.baseUrl, prefs.token, src, sessionId, recent, "")
                        } catch (e: Exception) {
                            Logs.err("换说法失败：${e.message}")
                            ""
                        }
                        // 改写为空、没变或过长时改用本地改写
                        if (line.isBlank() || normText(line) == normText(src) || line.length > src.length * 2 + 20) {
                            // Used when the model result is blank, unchanged after normalising, or
                            // longer than twice the source plus 20; a 30-char source rejects
                            // anything over 80 chars.
                            line = reword(src)
                        }
                        // The step object is held directly, so the result lands on it; it is only
                        // applied while idx has not fallen behind the playhead.
                        if (idx >= programPos) step.final = line
                        step.rewriting = false
                        Logs.sys("换说法(${step.kind})：" + if (line == src) "原句" else "${line.take(18)}…")
                    }
                }
            }
        }
    }

    /**
     * 排一轮程序。首轮：开场、全部卖点、互动、欢迎、引导；之后每轮：欢迎、卖点、互动、（再欢迎）、问答。
     * 每轮末尾报时。
     */
    private fun pushRound(first: Boolean) {
        if (first) {
            if (cfg.sceneOpen.isNotEmpty()) program.add(Step("open", cfg.sceneOpen))
            cfg.scenePoints.forEachIndexed { i, point -> program.add(Step("point", point, i)) }
            // All points were queued in the first round, so the next addPoint wraps back to index
            // 0.
            pointPos = cfg.scenePoints.size
            addInteract()
            addWelcome()
            if (cfg.sceneGuide.isNotEmpty()) program.add(Step("guide", cfg.sceneGuide))
        } else {
            addWelcome()
            addPoint()
            addInteract()
            if (cfg.sceneWelcomes.size >= 2) addWelcome()
            addQa()
        }
        program.add(Step("time", ""))
        // 已播过的部分太长时裁掉
        if (programPos > 120) {
            // Drops the steps already played and keeps the unplayed ones, so programPos restarts
            // at 0 and the list stays bounded.
            val rest = program.subList(programPos, program.size).toMutableList()
            program.clear()
            program.addAll(rest)
            programPos = 0
        }
    }

    private fun addWelcome() {
        val welcomes = cfg.sceneWelcomes
        if (welcomes.isEmpty()) return
        // 多条时随机挑一条，避开上一条
        val idx = if (welcomes.size > 1) {
            // nextInt(size - 1) gives 0..size-2, and shifting values at or above welcomeIdx up by
            // one skips the previous pick. With 3 welcomes and welcomeIdx 1, n is 0 or 1: 0 stays
            // 0, 1 becomes 2, so index 1 is never repeated.
            var n = welcomeRnd.nextInt(welcomes.size - 1)
            if (n >= welcomeIdx) n++
            n
        } else 0
        welcomeIdx = idx
        program.add(Step("welcome", welcomes[idx]))
    }

    private fun addPoint() {
        val points = cfg.scenePoints
        if (points.isEmpty()) return
        // Cycles through the points: with 3 points, pointPos 4 gives index 1.
        val i = pointPos % points.size
        program.add(Step("point", points[i], i))
        pointPos++
    }

    private fun addInteract() {
        val interacts = cfg.sceneInteract
        if (interacts.isEmpty()) return
        program.add(Step("interact", interacts[interactPos % interacts.size]))
        interactPos++
    }

    private fun addQa() {
        val qa = cfg.sceneQa
        if (qa.isEmpty()) return
        // 有真人提问优先回答
        val live = pickLiveAsk()
        if (live != null) {
            program.add(Step("qa", live))
            return
        }
        val (q, a) = qa[qaPos % qa.size]
        qaPos++
        val ask = q.trim().trimEnd('？', '?', '。', '！', '!', '，', ',')
        // Trailing punctuation is stripped above so the added "。" is not doubled: "多少钱？" becomes
        // "有家人问，多少钱。" followed by the answer.
        program.add(Step("qa", if (ask.isNotEmpty()) "有家人问，$ask。$a" else a))
    }
}
