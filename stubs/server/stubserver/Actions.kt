// Stand-in for the vendor's server (not the vendor's code): the api.php actions, written from what
// net/Api.kt sends and what the app's callers read back. Values the client puts under the empty
// key ("") are read from there.
package stubserver

import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Unlike Base64.getDecoder().decode, which throws IllegalArgumentException on text that is not
 * valid Base64, this helper returns an empty array. A bad password_b64 in client.register
 * therefore compares as an empty string, and a bad new password in profile.pwd is refused as
 * shorter than 6. Bad audio in voice.create is refused as too short, and asr.chunk passes empty
 * bytes on to Synth.asr.
 */
private fun b64(s: String): ByteArray = try { Base64.getDecoder().decode(s) } catch (_: Exception) { ByteArray(0) }

internal fun JSONArray?.objs(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/** 请求里的 recent：客户端最近说过的几句。 */
private fun recent(b: JSONObject): List<String> = b.optJSONArray("recent")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()

internal fun StubServer.device(token: String): Device =
    devices[token] ?: refuse(401, "登录已失效，请重新登录")

private fun StubServer.session(acc: Account, id: Int): Session =
    sessionList.firstOrNull { it.id == id && it.account === acc } ?: refuse(404, "没有这一场（#$id）")

private fun StubServer.voice(acc: Account, id: Int): JSONObject =
    acc.voices.firstOrNull { it.optInt("id") == id } ?: refuse(404, "没有这条声音（#$id）")

/** bootstrap：按账号拼出主播、设定、音色、话术、触发词与场控脚本。 */
private fun StubServer.bootstrap(acc: Account): JSONObject {
    val custom = acc.custom.optInt("on") == 1 && acc.custom.optString("text").isNotBlank()
    val script = JSONObject(acc.script.toString())
    if (custom) script.put("points", JSONArray(Synth.lines(acc.custom.optString("text"), acc.custom.optString("mode"))))
    val facts = JSONArray()
    acc.fields.keys().forEach { k -> acc.fields.optString(k).takeIf { it.isNotBlank() }?.let { facts.put(JSONObject().put("fkey", k).put("fvalue", it).put("unit", "")) } }
    return JSONObject()
        .put("anchor", JSONObject().put("id", acc.anchorId).put("name", acc.name))
        .put("mode", "script").put("llm_ready", 1).put("credit_seconds", acc.credit).put("ai_label", 1).put("line_evo", 1)
        .put("business_mode", acc.carrier)
        .put("biz_modes", JSONArray().put(JSONObject().put("code", "groupon").put("name", "团购"))
            .put(JSONObject().put("code", "goods").put("name", "带货")))
        .put("settings", JSONObject().put("silence_ms", 500).put("turn_take_ms", 900).put("asr_tail_ms", 1200)
            .put("min_interval_ms", 1000).put("max_speak_ms", 20000).put("vad_threshold", 10).put("auto_start", 1)
            .put("loop_required", 1).put("rewrite_every_n", 3).put("scene_regen_plays", REGEN_PLAYS))
        .put("tts", JSONObject().put("mode", "server").put("voice", "longanhuan_v3.1").put("speed", 1.6).put("boost", 100)
            .put("voices", JSONArray()
                .put(JSONObject().put("group", "直播带货").put("items", JSONArray()
                    .put(JSONObject().put("code", "longanhuan_v3.1").put("name", "龙安欢 · 欢脱元气女").put("tip", "元气欢脱").put("hot", 1).put("hourlyText", "约 ¥0.33/小时"))
                    .put(JSONObject().put("code", "longyan_v3.1").put("name", "龙炎 · 热血喊单男").put("tip", "热血有爆发力").put("hot", 0).put("hourlyText", "约 ¥0.33/小时"))))
                .put(JSONObject().put("group", "通用播报").put("items", JSONArray()
                    .put(JSONObject().put("code", "Cherry").put("name", "Cherry").put("tip", "阳光友好"))
                    .put(JSONObject().put("code", "Kai").put("name", "Kai").put("tip", "低沉男声").put("tier", "paid").put("surchargeText", "+¥0.2/小时"))))))
        .put("groups", JSONArray().put(JSONObject().put("id", 1).put("name", "价格").put("category", "selling").put("product_id", 1).put("priority", 5))
            .put(JSONObject().put("id", 2).put("name", "发货").put("category", "service").put("product_id", 1).put("priority", 4)))
        .put("scripts", JSONArray(groupScripts(acc).map { (g, t) -> JSONObject().put("id", g * 10 + 1).put("group_id", g).put("content", t).put("weight", 5) }))
        .put("triggers", JSONArray(TRIGGERS.map { (w, g) -> JSONObject().put("word", w).put("group_id", g).put("cooldown", 30) }))
        .put("scene_script", JSONObject().put("data", script))
        .put("facts", facts)
}

private fun groupScripts(acc: Account) = listOf(
    1 to "${acc.fields.optString("商品", "这款")}今天${acc.fields.optString("价格", "有优惠")}，点小黄车就能拍",
    2 to acc.fields.optString("发货", "下单后尽快发货") + "，有问题随时找客服")

private val TRIGGERS = listOf("多少钱" to 1, "价格" to 1, "发货" to 2, "快递" to 2)
private const val REGEN_PLAYS = 5

/** 一个 api.php 动作。除 client.register / sms.send 外都校验 X-Device-Token。 */
internal fun StubServer.handle(action: String, token: String, b: JSONObject): JSONObject {
    if (action == "client.register") {
        val acc = accounts[b.optString("username").trim()]
        if (acc == null || String(b64(b.optString("password_b64")), Charsets.UTF_8) != acc.password) refuse(401, "账号或密码错误")
        val devId = b.optString("device_id").ifBlank { refuse(400, "缺少设备号") }
        val old = devices.values.firstOrNull { it.account === acc && it.deviceId == devId }
        val tk = old?.token ?: "tk-${nextId()}-${Integer.toHexString((devId + acc.username + seq).hashCode())}"
        devices[tk] = Device(tk, acc, devId, b.optString("name"), b.optString(""))
        return JSONObject().put("token", tk).put("username", acc.username).put("name", acc.name)
            .put("anchor_id", acc.anchorId).put("device_id", devId)
    }
    if (action == "sms.send") {
        val phone = b.optString("phone").trim()
        if (!phone.matches(Regex("1\\d{10}"))) refuse(400, "手机号格式不对")
        smsCodes[phone] = (100000 + (phone + nextId()).hashCode().mod(900000)).toString()
        return JSONObject().put("phone", phone).put("scene", b.optString("scene")).put("expires_in", 300)
    }
    val dev = device(token)
    val acc = dev.account
    val now = System.currentTimeMillis()
    return when (action) {
        "client.bootstrap" -> bootstrap(acc)
        "session.start" -> {
            val s = Session(nextId(), acc, now).also { sessionList += it }
            acc.plays++
            JSONObject().put("session_id", s.id).put("anchor_id", acc.anchorId).put("started_at", now / 1000)
        }
        "session.stop" -> {
            val s = session(acc, b.optInt("session_id"))
            if (s.stoppedAt == 0L) {
                s.stoppedAt = now; s.duration = ((now - s.startedAt) / 1000).toInt()
                acc.credit = (acc.credit - s.duration).coerceAtLeast(0)
            }
            JSONObject().put("session_id", s.id).put("duration", s.duration).put("credit_balance", acc.credit)
        }
        "ai.compose" -> Synth.compose(acc.script, b.optString("trigger"), b.optString("context"), b.optString("question"),
            b.optString("asker"), recent(b))
        "rewrite" -> JSONObject().put("text", Synth.rewrite(b.optString("text"),
            recent(b)))
        "scene.regen" -> {
            val regen = acc.plays >= REGEN_PLAYS
            val played = acc.plays
            if (regen) { acc.script = Synth.script(acc.fields, acc.questions, acc.notes, acc.script.optInt("version") + 1); acc.plays = 0 }
            JSONObject().put("need", REGEN_PLAYS).put("plays", played).put("regen", if (regen) 1 else 0)
                .put("lines", acc.script.optJSONArray("points")?.length() ?: 0)
        }
        "speak.log" -> {
            val s = session(acc, b.optInt("session_id"))
            val id = nextId()
            s.speaks += JSONObject().put("utterance_id", id).put("content", b.optString("content")).put("trigger_type", b.optString("trigger_type"))
                .put("tts_chars", b.optInt("tts_chars")).put("duration_ms", b.optInt("duration_ms")).put("script_id", b.optInt("script_id")).put("interrupted", false)
            JSONObject().put("utterance_id", id)
        }
        "speak.interrupt" -> {
            val u = session(acc, b.optInt("session_id")).speaks.firstOrNull { it.optInt("utterance_id") == b.optInt("utterance_id") }
                ?: refuse(404, "没有这句播报")
            u.put("interrupted", true)
            JSONObject().put("utterance_id", u.optInt("utterance_id"))
        }
        "line.played" -> {
            val s = sessionList.lastOrNull { it.account === acc } ?: refuse(404, "还没开播")
            val slot = b.optInt("slot", -1).takeIf { it >= 0 } ?: refuse(400, "缺少槽位")
            val n = (s.slots[slot] ?: 0) + 1
            s.slots[slot] = n
            // 每播满 3 次这一句换新版本
            JSONObject().put("slot", slot).put("plays", n).put("evolved", if (n % 3 == 0) 1 else 0).put("version", 1 + n / 3)
        }
        "check.report" -> {
            acc.lastCheck = JSONObject(b.toString()).put("at", now / 1000)
            JSONObject().put("saved", 1).put("score", b.optInt("score")).put("verdict", b.optString("verdict"))
        }
        "device.heartbeat" -> { dev.loopState = b.optString("loop_state"); JSONObject().put("server_time", now / 1000) }
        "stats" -> {
            val s = session(acc, b.optInt("session_id"))
            s.online = b.optInt("online"); s.totalView = b.optInt("total_view"); s.peak = maxOf(s.peak, s.online)
            JSONObject().put("online", s.online).put("peak_online", s.peak).put("total_view", s.totalView)
        }
        "trigger.match" -> {
            val text = b.optString("text")
            val hit = TRIGGERS.firstOrNull { text.contains(it.first) } ?: return JSONObject()
            JSONObject().put("word", hit.first).put("group_id", hit.second).put("cooldown", 30)
                .put("content", groupScripts(acc).first { it.first == hit.second }.second)
        }
        "scene.meta" -> JSONObject()
            .put("types", JSONArray()
                .put(JSONObject().put("code", "goods").put("name", "带货").put("subs", JSONArray()
                    .put(JSONObject().put("code", "food").put("name", "食品")).put(JSONObject().put("code", "cloth").put("name", "服饰"))))
                .put(JSONObject().put("code", "groupon").put("name", "团购").put("subs", JSONArray()
                    .put(JSONObject().put("code", "dining").put("name", "餐饮")))))
            .put("fields", JSONArray(listOf("商品", "价格", "发货", "卖点").map { JSONObject().put("key", it).put("label", it) }))
            .put("questions", JSONArray(Synth.DEFAULT_QS))
        "web.ticket" -> {
            val t = "wt" + nextId() + Integer.toHexString((token + now).hashCode())
            tickets[t] = b.optString("")
            JSONObject().put("ticket", t).put("url", "$baseUrl/web/console?ticket=$t").put("expires_in", 600)
        }
        // 计费：本替身不售卖、不开通任何时长，一律拒绝
        "card.redeem" -> refuse(403, "卡密无效或未支付：本服务器不开通时长")
        "card.records" -> JSONObject().put("list", JSONArray()).put("credit_seconds", acc.credit)
        "profile.get" -> JSONObject().put("username", acc.username).put("name", acc.name).put("phone", acc.phone)
            .put("avatar", acc.name.take(1)).put("anchor_id", acc.anchorId).put("device_id", dev.deviceId).put("device_name", dev.name)
            .put("devices", devices.values.count { it.account === acc }).put("credit_seconds", acc.credit).put("carrier", acc.carrier)
            .put("server", baseUrl)
        "profile.save" -> {
            val name = b.optString("name").trim().ifEmpty { refuse(400, "昵称不能为空") }
            val phone = b.optString("phone").trim()
            if (phone.isNotEmpty() && phone != acc.phone) {
                if (smsCodes[phone] == null || smsCodes[phone] != b.optString("code").trim()) refuse(400, "验证码不对")
                smsCodes.remove(phone)
            }
            acc.name = name; acc.phone = phone
            JSONObject().put("name", acc.name).put("phone", acc.phone).put("msg", "资料已更新")
        }
        "invite.mine" -> JSONObject().put("code", acc.inviteCode).put("link", "$baseUrl/web/invite?code=${acc.inviteCode}").put("invited", 0)
        "profile.pwd" -> {
            if (b.optString("account") != acc.username) refuse(403, "只能改当前登录账号的密码")
            // 客户端三次 put("") 只留下最后一个值（新密码）
            val pwd = String(b64(b.optString("")), Charsets.UTF_8)
            if (pwd.length < 6) refuse(400, "新密码至少 6 位")
            acc.password = pwd
            JSONObject().put("msg", "密码已修改，下次登录用新密码")
        }
        "scene.current" -> JSONObject().put("type", acc.sceneType).put("sub", acc.sceneSub).put("fields", acc.fields)
            .put("questions", acc.questions).put("notes", acc.notes).put("script", JSONObject().put("data", acc.script))
            .put("carrier", acc.carrier).put("custom", acc.custom)
        "carrier.set" -> {
            acc.carrier = b.optString("carrier").trim().ifEmpty { refuse(400, "缺少载体") }
            JSONObject().put("carrier", acc.carrier)
        }
        "scene.custom" -> {
            val c = acc.custom
            when (b.optString("act", "get")) {
                "get" -> {}
                "save" -> {
                    val text = b.optString("text").trim().ifEmpty { refuse(400, "话术为空") }
                    val mode = b.optString("mode").ifEmpty { c.optString("mode") }
                    c.put("text", text).put("mode", mode).put("lines", Synth.lines(text, mode).size)
                        .put("src", "app").put("why", "手机端保存").put("at", now / 1000).put("on", 1)
                }
                "clear" -> c.put("text", "").put("lines", 0).put("src", "").put("why", "").put("at", now / 1000).put("on", 0)
                "on", "off" -> {
                    if (b.optString("act") == "on" && c.optString("text").isBlank()) refuse(400, "还没有自定义话术")
                    c.put("on", if (b.optString("act") == "on") 1 else 0)
                }
                else -> refuse(400, "不认识的 act：${b.optString("act")}")
            }
            JSONObject(c.toString())
        }
        "scene.save" -> {
            acc.sceneType = b.optString("type"); acc.sceneSub = b.optString("sub")
            acc.fields = b.optJSONObject("fields") ?: JSONObject()
            b.optJSONArray("questions")?.let { acc.questions = it }
            JSONObject().put("saved", 1).put("type", acc.sceneType).put("sub", acc.sceneSub)
        }
        "scene.chat" -> Synth.chat(b.optString("text"), b.optJSONArray("questions") ?: JSONArray(), b.optJSONObject("fields") ?: JSONObject(), b.optInt("round", 1))
        "scene.script" -> {
            acc.sceneType = b.optString("type"); acc.sceneSub = b.optString("sub")
            acc.fields = b.optJSONObject("fields") ?: JSONObject()
            acc.questions = b.optJSONArray("questions") ?: JSONArray(); acc.notes = b.optJSONArray("notes") ?: JSONArray()
            acc.script = Synth.script(acc.fields, acc.questions, acc.notes, acc.script.optInt("version") + 1)
            JSONObject().put("data", acc.script).put("lines", acc.script.optJSONArray("points")?.length() ?: 0)
        }
        "report.build" -> {
            val s = session(acc, b.optInt("session_id"))
            val old = reportList.lastOrNull { it.session === s }
            if (old != null && b.optInt("force") != 1) old.data
            else {
                val id = nextId()
                Report(id, s, Synth.report(s, id)).also { reportList += it }.data
            }
        }
        "report.history" -> {
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
            JSONObject().put("list", JSONArray(sessionList.filter { it.account === acc }.reversed().take(b.optInt("limit", 20).coerceAtLeast(1)).map { s ->
                val d = fmt.format(Date(s.startedAt)).split(' ')
                JSONObject().put("session_id", s.id).put("date", d[0]).put("clock", d[1]).put("spoken", s.speaks.size)
                    .put("duration", s.duration).put("score", reportList.lastOrNull { it.session === s }?.data?.optInt("score") ?: 0)
            }))
        }
        "report.apply" -> {
            val r = reportList.firstOrNull { it.id == b.optInt("report_id") && it.session.account === acc } ?: refuse(404, "没有这份报告")
            val items = r.data.optJSONArray("suggestions").objs()
            val picked = b.optJSONArray("picked")?.let { a -> (0 until a.length()).map { a.optInt(it, -1) } } ?: emptyList()
            val added = ArrayList<String>(); val skipped = ArrayList<String>()
            for (i in picked.distinct()) {
                val it = items.firstOrNull { o -> o.optInt("idx") == i } ?: continue
                if (it.optString("text").isBlank()) skipped += it.optString("title")
                else { added += it.optString("text"); acc.prompt += r.id to it.optString("text") }
            }
            r.applied = r.applied + added
            r.data.put("applied", if (r.applied.isEmpty()) 0 else 1)
            JSONObject().put("added", JSONArray(added)).put("skipped", JSONArray(skipped)).put("zero_write", if (added.isEmpty()) 1 else 0)
                .put("prompt_chars", acc.prompt.sumOf { it.second.length })
        }
        "report.rollback" -> {
            val r = reportList.firstOrNull { it.id == b.optInt("report_id") && it.session.account === acc } ?: refuse(404, "没有这份报告")
            val undo = acc.prompt.filter { it.first == r.id }.map { it.second }
            acc.prompt.removeAll { it.first == r.id }
            r.applied = emptyList(); r.data.put("applied", 0)
            JSONObject().put("undo", JSONArray(undo)).put("prompt_chars", acc.prompt.sumOf { it.second.length })
        }
        "comment.add" -> {
            val s = session(acc, b.optInt("session_id"))
            val id = nextId()
            s.comments += JSONObject().put("id", id).put("user_name", b.optString("user_name")).put("content", b.optString("content"))
            JSONObject().put("id", id)
        }
        "asr.chunk" -> Synth.asr(b64(b.optString("audio")))
        "voice.create" -> {
            val audio = b64(b.optString("audio"))
            if (audio.isEmpty() || b.optInt("seconds") < 3) refuse(400, "录音太短，请录 10 秒以上")
            val v = JSONObject().put("id", nextId()).put("name", b.optString("name").ifBlank { "我的声音" }).put("format", b.optString("format"))
                .put("seconds", b.optInt("seconds")).put("bytes", audio.size).put("status", 1).put("text", "训练中").put("created", now / 1000)
            acc.voices += v
            JSONObject().put("id", v.getInt("id")).put("status", 1).put("text", "训练中")
        }
        "voice.refresh" -> {
            val v = voice(acc, b.optInt(""))
            if (v.optInt("status") == 1) v.put("status", 2).put("text", "训练完成")
            JSONObject().put("id", v.getInt("id")).put("status", v.getInt("status")).put("text", v.getString("text"))
        }
        "voice.list" -> JSONObject().put("list", JSONArray(acc.voices.map { JSONObject(it.toString()) }))
        "voice.delete" -> {
            val v = voice(acc, b.optInt(""))
            acc.voices.remove(v)
            JSONObject().put("id", v.getInt("id")).put("deleted", 1)
        }
        "live.sync" -> liveSync(acc, b, now)
        else -> refuse(404, "未知接口：$action")
    }
}

/** live.sync：存下弹幕、日志、队列、正在播与回执；带场次时领走暂存的指令（只发一次）。 */
private fun StubServer.liveSync(acc: Account, b: JSONObject, now: Long): JSONObject {
    syncList += JSONObject(b.toString())
    val cmds = JSONArray()
    val sid = b.optInt("session_id")
    if (sid > 0) {
        val s = session(acc, sid)
        s.danmu += b.optJSONArray("msgs").objs()
        s.logs += b.optJSONArray("logs").objs()
        b.optJSONArray("queue")?.let { s.queue = it }
        s.now = b.optJSONObject("now")
        for (a in b.optJSONArray("acks").objs()) stagedList.firstOrNull { it.id == a.optInt("cmd_id") }?.ack = a
        for (c in stagedList.filter { !it.handed }) {
            c.handed = true
            cmds.put(JSONObject().put("cmd_id", c.id).put("cmd", c.cmd).put("payload", c.payload))
        }
    }
    return JSONObject().put("cmds", cmds).put("server_time", now / 1000)
}

/** tts：空文本 null（204）；试听且无文本时念固定试听句；克隆音须已训练完成。 */
internal fun StubServer.ttsAudio(token: String, b: JSONObject): ByteArray? {
    val acc = device(token).account
    val text = b.optString("text").ifBlank { if (b.optInt("preview") == 1) Synth.PREVIEW else "" }
    if (text.isBlank()) return null
    val vid = if (b.optInt("no_clone") == 1) 0 else b.optInt("voice_id")
    if (vid > 0 && voice(acc, vid).optInt("status") != 2) refuse(409, "这条克隆音还没训练好")
    return Synth.wav(text, if (vid > 0) "clone:$vid" else b.optString("voice"))
}
