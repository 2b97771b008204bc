/*
 * Fetches one line of speech from Api.compose for a single broadcast or reply turn and hands it to
 * brain.play, retrying inside one loop when the result is rejected. The sim and off counters each
 * allow one extra compose call, so a run makes at most three calls. After the loop, the result is
 * dropped if brain.speakEpoch no longer equals the epoch captured at construction. On paths that
 * play nothing, turns and comment/topic answers clear brain.composing, while other triggers go to
 * brain.playFallback.
 */
package com.daldania.bozhu.brain

import com.daldania.bozhu.core.Logs
import com.daldania.bozhu.net.Api

/**
 * 为一次「播报」取话术：说得和刚才太像就重生成一次，连着两次都重复时接话本轮不说、
 * 主动播报改播话术库；接话只剩短应声或拐回卖货话时再要一句（只重来一次）。
 * 取不到稿时接话本轮不说，弹幕/话题问答不硬答，其余退回话术库兜底。
 */
internal class SpeakForTask(
    private val isTurn: Boolean,
    private val brain: Brain,
    private val trigger: String,
    private val context: String,
    private val question: String,
    private val recent: List<String>,
    private val asker: String,
    private val epoch: Int,
) {
    fun run() {
        try {
            // The counter is bumped once per run, before the loop, so every retry in this run
            // sends the same sequence number; non-turn requests send 0.
            if (isTurn) brain.turnSeq = brain.turnSeq + 1
            // sim counts retries for repeated text and off counts retries for short or selling
            // replies; each gate allows only one retry.
            var sim = 0
            var off = 0
            var text = ""
            var scriptId = 0
            var fallback = 0
            var guard = ""
            var qBad = 0
            while (true) {
                val r = Api.compose(brain.prefs.baseUrl, brain.prefs.token, brain.sessionId,
                    trigger, context, question, brain.cfg.anchorId, recent, asker,
                    if (isTurn) brain.turnSeq else 0)
                text = r.optString("text", "")
                scriptId = r.optInt("script_id", 0)
                fallback = if (r.optInt("fallback", 0) == 1) 1 else 0
                guard = r.optString("guard", "")
                qBad = if (r.optInt("q_bad", 0) == 1) 1 else 0
                val variant = r.optString("variant", "same")
                // A local or rewrite variant, or blank text, skips the similarity and selling
                // checks; blank text is handled after the loop.
                if (variant == "local" || variant == "rewrite" || text.isBlank()) break
                // 重复：重生成一次；连着两次都重复时，接话本轮不说，主动播报改播话术库
                if (brain.tooSimilar(text)) {
                    // On a second repeat, a turn clears composing, while other triggers call
                    // playFallback with the epoch; the return also skips the epoch check below.
                    if (sim >= 1) {
                        if (isTurn) { brain.composing.set(false)
                            Logs.sys("接话连着两次都重复，这一轮不拿旧稿顶上") }
                        else { Logs.sys("连着两次都是重复话术，改播话术库"); brain.playFallback("重复", epoch) }
                        return
                    }
                    sim++
                    Logs.sys("刚才说过这句（${text.take(14)}），重新生成")
                    continue
                }
                // 接话只剩短应声或拐回卖货话：再要一句，只重来一次
                val tooShort = text.trim().length < 6
                if (isTurn && off < 1 && (brain.looksLikeSelling(text) || tooShort)) {
                    off++
                    Logs.sys(if (tooShort)
                        "接话只剩一个应声（${text.take(8)}），再要一句带补充的" else
                        "接话拐回卖货话了（${text.take(12)}），再要一句接人话的")
                    continue
                }
                // This only logs; the text is still played.
                if (isTurn && !brain.hasTurnOpener(text)) {
                    Logs.sys("接话没带应声词，但内容是接人话，直接播（${text.take(10)}）")
                }
                break
            }
            // 取稿期间说话轮次变了（主播中途开口），这条稿子作废
            if (epoch != brain.speakEpoch) {
                Logs.sys("主播中途开口了，刚取到的稿子作废")
                brain.composing.set(false); return
            }
            if (text.isBlank()) {
                // 没稿子：接话本轮不说
                if (isTurn) { brain.composing.set(false)
                    Logs.sys("接话没生成出来（${guard.ifEmpty { "空内容" }}），这一轮不说"); return }
                if (trigger != "comment" && trigger != "topic") {
                    brain.playFallback(guard.ifEmpty { "空内容" }, epoch) // 播报兜底：话术库硬播
                } else {
                    // 弹幕/话题问答没取到稿子：不硬答
                    brain.composing.set(false)
                    Logs.sys("这条弹幕话术库里没有答案，不硬答（${guard.ifEmpty { "空内容" }}）：${question.take(14)}")
                }
                return
            }
            if (fallback == 1 && guard.isNotEmpty()) Logs.sys("模型输出被拦下，已回落话术库：$guard")
            // Only comment triggers get the asker intro; qBad is passed on as a boolean.
            if (trigger == "comment") {
                text = brain.ensureAskIntro(text, asker, question, qBad != 0)
            }
            brain.play(text, scriptId, trigger)
        } catch (e: Exception) {
            Logs.err("取话术失败：${e.message}")
            // A failed turn or danmu/topic answer releases composing and stays silent. Other
            // triggers fall back to the library.
            if (isTurn) { brain.composing.set(false)
                Logs.sys("接话请求失败，这一轮不拿旧稿顶上")
                return }
            if (trigger == "comment" || trigger == "topic") { brain.composing.set(false)
                Logs.sys("弹幕/话题取稿失败，不硬答：${question.take(14)}")
                return }
            brain.playFallback("网络或服务端异常", epoch)
        }
    }
}
