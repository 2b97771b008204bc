package com.daldania.bozhu.core

import com.daldania.bozhu.brain.Brain
import com.daldania.bozhu.net.Api
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONArray
import org.json.JSONObject

/**
 * Phone mirror client. Pushes the on-air truth (incoming danmu, the broadcast
 * queue, what is being spoken now, device logs/errors) to the web console and
 * pulls & executes the commands staged there.
 *
 * One live sync call per tick carries both directions.
 */
object LiveSync {

    /**
     * Seq of the last danmu and log line the console accepted; since() returns only entries after
     * these.
     */
    @Volatile private var msgSeq = 0L
    @Volatile private var logSeq = 0L
    private val acks = ConcurrentLinkedQueue<Ack>()
    @Volatile var lastError: String = ""
    @Volatile var lastOkAt: Long = 0L

    private data class Ack(val cmdId: Int, val ok: Boolean, val result: String)

    /**
     * lastOkAt is kept, so the time of the last good round survives a reset.
     */
    fun reset() {
        msgSeq = 0L
        logSeq = 0L
        acks.clear()
        lastError = ""
    }

    /** Lightweight reachability check; true = console answered. */
    fun ping(prefs: Prefs): Boolean {
        return try {
            // Session 0 only probes reachability. Any reply counts, whatever its content.
            Api.liveSync(prefs.baseUrl, prefs.token, JSONObject().put("session_id", 0))
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * One push/pull round. Returns true when the console answered. Side effects:
     * executes staged commands, enqueues acknowledgements for the next round.
     */
    fun tick(brain: Brain, prefs: Prefs): Boolean {
        val sid = brain.sessionId
        // With no active session nothing is sent and lastError is left untouched.
        if (sid <= 0) return false
        return try {
            val body = JSONObject()
            body.put("session_id", sid)

            // Danmu tail since the last seq we told the console about.
            val danmu = DanmuBus.since(msgSeq, 50)
            if (danmu.isNotEmpty()) {
                val arr = JSONArray()
                for (m in danmu) {
                    val o = JSONObject()
                    o.put("kind", m.kind)
                    if (m.kind == DanmuFilter.KIND_ENTER) {
                        // Falls back to the generic name when no name is parsed or it is blank.
                        val who = DanmuFilter.joinName(m.text)?.ifBlank { "观众" } ?: "观众"
                        o.put("user", who)
                        o.put("content", "进入直播间")
                    } else if (m.kind == DanmuFilter.KIND_GIFT) {
                        val g = DanmuFilter.giftOf(m.text)
                        // The parsed gift name wins, then m.ext, then the generic label.
                        val what = (g?.second ?: m.ext).ifBlank { "礼物" }
                        o.put("user", g?.first?.ifBlank { "观众" } ?: "观众")
                        o.put("content", "送出 $what")
                        o.put("ext", what)
                    } else {
                        val pair = DanmuFilter.split(m.text)
                        o.put("user", pair.first)
                        o.put("content", pair.second)
                    }
                    // Timestamps go out in whole seconds, e.g. 12_345 ms becomes 12.
                    o.put("at", m.ts / 1000)
                    arr.put(o)
                }
                body.put("msgs", arr)
            }

            // Device log tail; only errors and system lines are sent.
            val logs = Logs.since(logSeq, 30).filter {
                it.kind == Logs.Kind.ERR || it.kind == Logs.Kind.SYS
            }
            if (logs.isNotEmpty()) {
                val arr = JSONArray()
                for (l in logs) {
                    val o = JSONObject()
                    o.put("level", if (l.kind == Logs.Kind.ERR) "error" else "info")
                    o.put("tag", "app")
                    o.put("msg", l.text)
                    o.put("at", l.at / 1000)
                    arr.put(o)
                }
                body.put("logs", arr)
            }

            // Live queue snapshot + now-speaking. Index 0 is only "speaking" when
            // the engine really owns the floor; otherwise everything is pending.
            val q = brain.queueSnapshot()
            val qa = JSONArray()
            q.forEachIndexed { i, it ->
                val o = JSONObject()
                o.put("text", it.second)
                o.put("trigger", it.first)
                o.put("n", it.third.toInt())
                // Only the head entry can be "speaking", and only while the engine is speaking.
                o.put("state", if (i == 0 && brain.isSpeaking) "speaking" else "pending")
                qa.put(o)
            }
            // The queue is always sent, even when empty, so the console sees a cleared queue.
            body.put("queue", qa)
            brain.nowSpeaking()?.let { now ->
                body.put("now", JSONObject().apply {
                    put("kind", now.first)
                    put("text", now.second)
                })
            }

            // Acknowledgements produced by earlier rounds' commands.
            val sentAcks = acks.toList()
            if (sentAcks.isNotEmpty()) {
                val arr = JSONArray()
                for (a in sentAcks) {
                    val o = JSONObject()
                    o.put("cmd_id", a.cmdId)
                    o.put("ok", a.ok)
                    o.put("result", a.result)
                    arr.put(o)
                }
                body.put("acks", arr)
            }

            val resp = Api.liveSync(prefs.baseUrl, prefs.token, body)
            // Cursors move only after the call returns, so a failed round resends the same danmu,
            // log tail and acks next tick.
            if (danmu.isNotEmpty()) msgSeq = danmu.last().seq
            if (logs.isNotEmpty()) logSeq = logs.last().seq
            repeat(sentAcks.size) { acks.poll() }
            lastOkAt = System.currentTimeMillis()
            lastError = ""

            // Execute commands the console staged for us, then ack them next round.
            val cmds = resp.optJSONArray("cmds")
            if (cmds != null && cmds.length() > 0) {
                for (i in 0 until cmds.length()) {
                    // Non-object entries are skipped.
                    val c = cmds.optJSONObject(i) ?: continue
                    val cmdId = c.optInt("cmd_id", 0)
                    val cmd = c.optString("cmd", "")
                    val payload = c.optString("payload", "")
                    runCmd(brain, cmdId, cmd, payload)
                }
            }
            true
        } catch (e: Exception) {
            lastError = e.message ?: e.javaClass.simpleName
            false
        }
    }

    private fun runCmd(brain: Brain, cmdId: Int, cmd: String, payload: String) {
        // A missing or non-positive cmd_id is ignored without an ack, since optInt falls back to
        // 0.
        if (cmdId <= 0) return
        // Any exception thrown by a command becomes a failed ack instead of aborting the rest of
        // the batch.
        val result: Pair<Boolean, String> = try {
            when (cmd) {
                "pause" -> { brain.setPausedByConsole(true); true to "已执行" }
                "resume" -> { brain.setPausedByConsole(false); true to "已执行" }
                "barge" -> { brain.bargeIn(); true to "已打断当前播报，让路给主播" }
                "stop" -> { brain.stop(); true to "已执行" }
                "queue.clear" -> { brain.clearQueue(); true to "已执行" }
                "queue.top" -> {
                    if (payload.isBlank()) false to "缺少目标文本"
                    else { brain.topQueue(payload); true to "已执行" }
                }
                "tts.gain" -> {
                    val g = payload.trim().toIntOrNull()
                    if (g == null) false to "增音值不是数字：$payload"
                    else { brain.setVoiceBoost(g); true to "已执行" }
                }
                "tts.voice" -> {
                    val o = try { JSONObject(payload) } catch (_: Exception) { null }
                    // A payload that isn't JSON, or has no pick, falls back to "auto".
                    val pick = o?.optString("pick").orEmpty().ifBlank { "auto" }
                    val voice = o?.optString("voice").orEmpty()
                    true to "已换音色：${brain.setVoicePick(pick, voice)}"
                }
                "queue.skip" -> {
                    // Matching is by trimmed text against a fresh snapshot, so an item that has
                    // already played is not found.
                    val idx = indexOfQueued(brain, payload)
                    if (idx < 0) false to "队列里找不到这一句（可能已经播过了）"
                    else { brain.skipQueue(idx); true to "已执行" }
                }
                "say" -> {
                    if (payload.isBlank()) false to "插话内容为空"
                    else { brain.sayNow(payload); true to "已执行" }
                }
                "scene.reload" -> {
                    // Re-pulls the current session's script; fails when the live service isn't running.
                    if (brain.reloadScript()) true to "已重拉本场话术"
                    else false to "手机端当前不在直播服务里，稍后开播会自动拉最新稿"
                }
                "danmu.sim" -> {
                    // Feeds a simulated danmu into the real danmu bus; a duplicate is rejected by the bus.
                    val o = try { JSONObject(payload) } catch (_: Exception) { null }
                    val user = o?.optString("user").orEmpty().trim().ifBlank { "观众" }
                    val content = o?.optString("content").orEmpty().trim()
                    if (content.isEmpty()) {
                        false to "模拟弹幕内容为空"
                    } else {
                        val text = "$user：$content"
                        if (DanmuBus.push(text, DanmuBus.SRC_SIM, true)) true to "已当真实弹幕投递"
                        else false to "6 秒内同一条已经投过，这次忽略"
                    }
                }
                else -> false to "端上不认识这个指令：$cmd"
            }
        } catch (e: Exception) {
            false to "执行异常：${e.message ?: e.javaClass.simpleName}"
        }
        acks.offer(Ack(cmdId, result.first, result.second))
    }

    /**
     * Returns the first entry whose trimmed text matches, or -1 for blank text or no match.
     */
    private fun indexOfQueued(brain: Brain, text: String): Int {
        val t = text.trim()
        if (t.isEmpty()) return -1
        val q = brain.queueSnapshot()
        for (i in q.indices) {
            if (q[i].second.trim() == t) return i
        }
        return -1
    }
}
